package scanclient.model.meta;

import java.lang.reflect.Field;

/**
 * Sets entity properties that have no public setter.
 */
public final class EntityPropertySetters {

    private EntityPropertySetters() {
    }

    /**
     * Sets the field "id" declared by the entity's class or the nearest superclass.
     */
    public static void setId(Object entity, long id) {
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("id");
                f.setAccessible(true);
                f.setLong(entity, id);
                return;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalArgumentException("No id field in " + entity.getClass().getName());
    }
}
