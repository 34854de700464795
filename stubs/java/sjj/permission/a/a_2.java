// Stand-in for the sjj.permission runtime-permission library's request entry (not served by Maven
// Central; the decompiled names `sjj.permission.a.a_2.a(..)` kept as the app calls them). Each
// permission already held (ContextCompat) is reported granted at once; the others are asked of
// the user through a headless fragment of the activity and reported as the user answers.
package sjj.permission.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import sjj.permission.b;
import sjj.permission.model.Permission;

public class a_2 {
    public static void a(Activity activity, String[] permissions, b callback) {
        List<String> toAsk = new ArrayList<>();
        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED)
                callback.a(new Permission(name, true));
            else
                toAsk.add(name);
        }
        if (!toAsk.isEmpty()) {
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = toAsk.toArray(new String[0]);
            fragment.callback = callback;
            activity.getFragmentManager().beginTransaction().add(fragment, "sjj.permission").commitAllowingStateLoss();
        }
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        b callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) // recreated by the system without its request: nothing to answer
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            else
                requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            for (int i = 0; i < names.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    callback.a(new Permission(names[i], true));
                else
                    callback.b(new Permission(names[i], false));
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
