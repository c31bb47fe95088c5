/*
 * Holds one public string constant, TAG, for shared use.
 */
package common.permission;

public class TedPermissionDefaults
{
    public static final String TAG = "TedPermission";
}
