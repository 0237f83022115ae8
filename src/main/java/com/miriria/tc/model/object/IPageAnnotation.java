package com.miriria.tc.model.object;

/**
 * An annotation on a page, as scripts and destinations see it, with the names of its properties.
 */
public interface IPageAnnotation {

    /** A property an annotation may carry. */
    final class Property {
        private final String name;

        private Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    Property PROPERTY_ARROW_SIZE = new Property("arrowSize");
}
