// Stand-in for the web-app runtime's base of managers.
package io.dcloud.common.DHInterface;

public abstract class AbsMgr implements IMgr {
}
