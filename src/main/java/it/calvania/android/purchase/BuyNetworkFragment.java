/*
 * Shows one button that starts the full-network purchase through the hosting ShareActivity: on
 * click it passes "inapp", "fullnetwork", null and the activity's fullNetworkListener to
 * activity.billing.a.
 */
package it.calvania.android.purchase;

import android.content.Context;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.calvania.android.ShareActivity;
import it.calvania.calvania.R;

public class BuyNetworkFragment extends Fragment {
    /**
     * Assigned in onCreate, which the framework runs before onCreateView, so the click handler can
     * rely on it being set.
     */
    ShareActivity activity;

    Button buyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_buy_network, container, false);

        buyButton = (Button) view.findViewById(R.id.buyfullnetworkbutton);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No state in this fragment changes on click; all the work is handed to the
                // activity's objects.
                activity.billing.a("inapp", "fullnetwork", null, activity.fullNetworkListener);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the object from getActivity() is a
        // ShareActivity.
        activity = (ShareActivity)getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
