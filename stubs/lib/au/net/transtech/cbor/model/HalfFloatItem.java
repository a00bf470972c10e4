// Small stand-in for the au.net.transtech.cbor library, written from its callers
// (common/device/Utils.kt); no registry serves it.
package au.net.transtech.cbor.model;

/**
 * A CBOR 16-bit float.
 */
public class HalfFloatItem extends DataItem {
    protected final float value;

    public HalfFloatItem(float value) {
        this.value = value;
    }
}
