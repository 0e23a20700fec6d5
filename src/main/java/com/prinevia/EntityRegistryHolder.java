package com.prinevia;

/** The registry of the detection database, set up by DatabaseHelper.init(). */
public class EntityRegistryHolder {
    public static EntityRegistry registry;
}
