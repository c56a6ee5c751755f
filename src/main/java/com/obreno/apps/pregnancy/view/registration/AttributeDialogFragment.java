/*
 * Base for dialogs that edit one registration attribute. putArguments stores the listener,
 * attribute type and Registration as Serializable values in the fragment's arguments, and onCreate
 * reads them back into protected fields for subclasses. The listener is dropped when the fragment
 * detaches.
 */
package com.obreno.apps.pregnancy.view.registration;

import android.os.Bundle;

import com.obreno.apps.pregnancy.model.Registration;
import com.obreno.apps.pregnancy.view.BaseDialogFragment;

import java.io.Serializable;

public class AttributeDialogFragment extends BaseDialogFragment {
    protected OnDateSavedListener listener;
    protected AttributeType attribute;
    protected Registration record;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three fields stay null.
        if (getArguments() != null) {
            this.listener = (OnDateSavedListener) getArguments().getSerializable("listener");
            this.attribute = (AttributeType) getArguments().getSerializable("attribute");
            this.record = (Registration) getArguments().getSerializable("record");
        }
    }

    protected static void putArguments(OnDateSavedListener listener, AttributeType attribute, Registration record, AttributeDialogFragment fragment) {
        final Bundle arguments = new Bundle();
        arguments.putSerializable("listener", listener);
        arguments.putSerializable("attribute", attribute);
        arguments.putSerializable("record", record);

        fragment.setArguments(arguments);
    }

    /**
     * Extends Serializable so an instance can be put into the argument Bundle.
     */
    public interface OnDateSavedListener extends Serializable {
        public void onDateSaved();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
