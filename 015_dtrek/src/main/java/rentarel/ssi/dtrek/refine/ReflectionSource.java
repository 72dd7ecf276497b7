/*
 * A type-safe enumeration of where reflections come from, with two named constants. Each constant
 * is added to a shared list as it is built, so valueOf can map a name back to its instance. The
 * static block registers a property editor that offers both values, so bean tools can edit fields
 * of this type.
 */
package rentarel.ssi.dtrek.refine;

import java.beans.PropertyEditorManager;
import java.util.Iterator;
import java.util.LinkedList;

import rentarel.ssi.core.beans.EnumPropertyEditor;

public class ReflectionSource {
    /**
     * Declared before the constants because static initializers run in textual order. If this list
     * were declared after them, it would still be null when their constructors add to it.
     */
    private static final LinkedList all = new LinkedList();
    public static final ReflectionSource REFLECTION_FILE = new ReflectionSource("reflection file");
    public static final ReflectionSource IMAGES = new ReflectionSource("images");
    private final String name;

    static {
        PropertyEditorManager.registerEditor(ReflectionSource.class, ReflectionSourcePropertyEditor.class);
    }

    /**
     * A linear scan by exact, case-sensitive name. It returns null for an unknown name or a null
     * argument, since equals(null) is false.
     */
    public static ReflectionSource valueOf(String s) {
        for (Iterator iterator = all.iterator(); iterator.hasNext();) {
            ReflectionSource reflectionsource = (ReflectionSource) iterator.next();
            if (reflectionsource.name.equals(s)) {
                return reflectionsource;
            }
        }

        return null;
    }

    private ReflectionSource(String name) {
        this.name = name;
        all.add(this);
    }

    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public static class ReflectionSourcePropertyEditor extends EnumPropertyEditor {

        protected Object[] getValues() {
            return new Object[]{
                    ReflectionSource.IMAGES, ReflectionSource.REFLECTION_FILE
            };
        }
    }
}
