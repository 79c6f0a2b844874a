package android.databinding;

/**
 * The app's binding component. Data binding generates this interface per app; this app binds by
 * hand and has no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
