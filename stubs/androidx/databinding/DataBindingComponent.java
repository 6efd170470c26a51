// Replacement for androidx data binding's runtime (not served): the component a binding is made with.
package androidx.databinding;

public interface DataBindingComponent {
}
