package androidx.databinding;

/**
 * Stands in for the interface that the data binding annotation processor generates in each app
 * (this Maven build runs no annotation processor). The app declares no binding adapters that take a
 * component, so it has no methods.
 */
public interface DataBindingComponent {
}
