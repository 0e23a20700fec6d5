// Stand-in for androidx.databinding:databinding-runtime (not served): the members hand-written bindings use.
package androidx.databinding;

/** Stand-in (databinding-runtime is not served): the generated interface has one getter per adapter class. */
public interface DataBindingComponent {
}
