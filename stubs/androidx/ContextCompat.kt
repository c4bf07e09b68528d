// Stand-in for androidx.core's ContextCompat, which the registries here do not serve: only the
// permission check that the gateway calls, handed on to the framework's own.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
