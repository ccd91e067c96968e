// Stand-in for the shrunk support library's PreferenceFragmentCompat (android.support.v7.preference.e): hosts a child
// android.preference.PreferenceFragment that inflates the preference xml and saves to the default SharedPreferences.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.b.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class e extends m
{
    private static final String TAG = "preferences";
    private int preferencesRes;

    /** The framework page that shows the preferences; the xml resource id comes in its arguments. */
    public static class Page extends PreferenceFragment
    {
        public Page()
        {
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getArguments().getInt(TAG));
        }
    }

    /** onCreatePreferences. */
    public abstract void a(Bundle savedInstanceState, String rootKey);

    @Override
    public void a(Bundle savedInstanceState)
    {
        super.a(savedInstanceState);
        a(savedInstanceState, null);
    }

    /** addPreferencesFromResource; call it before the view is created. */
    public void d(int preferencesResId)
    {
        preferencesRes = preferencesResId;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout frame = new FrameLayout(i());
        frame.setId(View.generateViewId());
        Page page = new Page();
        Bundle args = new Bundle();
        args.putInt(TAG, preferencesRes);
        page.setArguments(args);
        // A page restored after recreation points at the old container id, so it is replaced.
        Fragment old = getChildFragmentManager().findFragmentByTag(TAG);
        android.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if(old != null)
            transaction.remove(old);
        transaction.add(frame.getId(), page, TAG).commit();
        return frame;
    }
}
