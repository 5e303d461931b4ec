// Stand-in for the web-app runtime's marker of classes it may reach by reflection.
package io.dcloud.common.DHInterface;

public interface IReflectAble {
}
