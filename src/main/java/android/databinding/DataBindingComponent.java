package android.databinding;

/**
 * What the data binding compiler generates for this app: the component interface. The app's
 * binding adapters are all static, so it has no methods.
 */
public interface DataBindingComponent {
}
