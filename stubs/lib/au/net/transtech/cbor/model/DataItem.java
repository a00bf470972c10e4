// Small stand-in for the au.net.transtech.cbor library, written from its callers
// (common/device/Utils.kt); no registry serves it.
package au.net.transtech.cbor.model;

/**
 * A CBOR data item with an optional semantic tag.
 */
public abstract class DataItem {
    protected Long tag;

    public void setTag(long tag) {
        this.tag = tag;
    }
}
