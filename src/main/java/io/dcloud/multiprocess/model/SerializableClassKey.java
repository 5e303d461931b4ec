/*
 * Serializable key object built from a class and an app id; it keeps no fields.
 */
package io.dcloud.multiprocess.model;

import java.io.Serializable;

public class SerializableClassKey implements Serializable{
	
	public SerializableClassKey(Class clazz, String appid){
	}
}
