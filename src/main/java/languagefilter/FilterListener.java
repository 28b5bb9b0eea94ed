package languagefilter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * The language filter's multi-choice result: stores the chosen language codes (comma separated)
 * under network_library_filter, or "all" when nothing or "all" is chosen, then asks the list to
 * reload through the library-updated broadcast.
 */
public class FilterListener implements Function3<MaterialDialog, int[], List<? extends CharSequence>, Unit> {
    private final Fragment fragment;
    private final String[] values;
    private final SharedPreferences prefs;

    public FilterListener(Fragment fragment, String[] values, SharedPreferences prefs) {
        this.fragment = fragment;
        this.values = values;
        this.prefs = prefs;
    }

    @Override
    public Unit invoke(MaterialDialog dialog, int[] indices, List<? extends CharSequence> items) {
        List<String> codes = new ArrayList<>();
        for (int i : indices) {
            if ("all".equals(values[i])) {
                codes.clear();
                break;
            }
            codes.add(values[i]);
        }
        prefs.edit().putString("network_library_filter", codes.isEmpty() ? "all" : TextUtils.join(",", codes)).apply();
        if (fragment.getActivity() != null) {
            fragment.getActivity().sendBroadcast(new Intent("com.valrovo.action_network_library_updated").setPackage(fragment.getActivity().getPackageName()));
        }
        return Unit.INSTANCE;
    }
}
