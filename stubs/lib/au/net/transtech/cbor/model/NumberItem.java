// Small stand-in for the au.net.transtech.cbor library, written from its callers
// (common/device/Utils.kt); no registry serves it.
package au.net.transtech.cbor.model;

/**
 * A CBOR integer.
 */
public class NumberItem extends DataItem {
    protected final long value;

    public NumberItem(long value) {
        this.value = value;
    }
}
