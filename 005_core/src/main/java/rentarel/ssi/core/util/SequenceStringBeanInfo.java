/*
 * Tells the JavaBeans XML encoder to write a SequenceString as a call to SequenceString.valueOf
 * with its text form, so decoding parses that text back into an equal value.
 */
package rentarel.ssi.core.util;

public class SequenceStringBeanInfo
    extends java.beans.SimpleBeanInfo {
    public java.beans.BeanDescriptor getBeanDescriptor() {
        final java.beans.BeanDescriptor bd = new java.beans.BeanDescriptor(rentarel.ssi.core.util.SequenceString.class);
        bd.setValue("persistenceDelegate", new SSPersistenceDelegate());
        return bd;
    }

    public static class SSPersistenceDelegate
        extends java.beans.PersistenceDelegate {

        protected boolean mutatesTo(final Object oldInst, final Object newInst) {
            // An existing instance counts as already matching the new one when the two are equal,
            // so the encoder writes no further statements for it.
            return oldInst.equals(newInst);
        }

        protected java.beans.Expression instantiate(final Object oldInst,
                                           final java.beans.Encoder out) {
            final rentarel.ssi.core.util.SequenceString ss = (rentarel.ssi.core.util.SequenceString)oldInst;
            final java.beans.Expression expr = new java.beans.Expression(oldInst, rentarel.ssi.core.util.SequenceString.class, "valueOf", new Object[] {
                ss.toString()
            });
            return expr;
        }
    }
}
