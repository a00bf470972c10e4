package androidx.databinding;

/**
 * The app's binding component. It is empty: the only binding adapters are static.
 */
public interface DataBindingComponent {
}
