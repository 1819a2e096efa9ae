// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member
// that MainActivity calls, handing on to the framework's own Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
