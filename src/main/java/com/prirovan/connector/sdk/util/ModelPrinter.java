/*
 * Builds a one-line dump of any object by reflection: the simple class name, then every field the
 * class itself declares, static ones included, as name=value; superclass fields are left out,
 * since getDeclaredFields covers only the one class.
 */
package com.prirovan.connector.sdk.util;

import java.lang.reflect.Field;

/**
 * Prints model objects for logs and debugging.
 */
public final class ModelPrinter {

    private ModelPrinter() {
    }

    /**
     * @return the class name and every field that the object's class declares, with its value
     */
    public static String printCompleteObject(Object object) {
        StringBuilder builder = new StringBuilder(object.getClass().getSimpleName()).append(" {");
        for (Field field : object.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            try {
                // Values go through StringBuilder.append(Object), so a null field prints as null;
                // a Point with x=1 and y=2 gives Point { x=1; y=2; }.
                builder.append(' ').append(field.getName()).append('=').append(field.get(object)).append(';');
            } catch (IllegalAccessException e) {
                // A field that still can't be read prints as name=? instead of failing the whole
                // dump.
                builder.append(' ').append(field.getName()).append("=?;");
            }
        }
        return builder.append(" }").toString();
    }
}
