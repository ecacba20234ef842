// Stand-in for AndroidX Credential Manager's ClearCredentialStateRequest (served only as an AAR from Google's repository).
package androidx.credentials;

public class ClearCredentialStateRequest
{
}
