package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the Credential Manager Google sign-in as a chain of up to three attempts. Each flow reports
 * to argCallback through OnSuccess or OnAllAttemptsFailed.
 */
@SuppressWarnings("unused")
public class SFLGoogleSignIn
{
    //--------------------------------------------------------------------------------------------
    //
    // StartGoogleSignInFlow
    //
    //--------------------------------------------------------------------------------------------
    public static void StartGoogleSignInFlow(String argServerClientId, boolean adtlParamEnableAutoLogin, SFLGoogleSignInCallbackInterface argCallback)
    {
        // First attempt is always to try to silently sign in as if it is an existing account
        GetCredentialsCallbackInterface<Boolean, GoogleIdTokenCredential, String> firstAttemptCallback =
            (success, credential, errorString) ->
        {
            if (success)
            {
                OnSuccess(credential, argCallback);
            }
            else if (adtlParamEnableAutoLogin)
            {
                // With auto login enabled only the silent attempt is made
                SFLGoogleSignIn.OnAllAttemptsFailed(argCallback, "Silent Login Failed");
            }
            else
            {
                // Second attempt is to try to do a real sign in as if it is an existing account (for example, no account to sign in found the first time, so we select an account)
                GetCredentialsCallbackInterface<Boolean, GoogleIdTokenCredential, String> secondAttemptCallback =
                    (innerSuccess, innerCredential, innerErrorString) ->
                {
                    if (innerSuccess)
                    {
                        OnSuccess(innerCredential, argCallback);
                    }
                    else if (innerErrorString.equals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL"))
                    {
                        // Third attempt is to try to do a real sign in as if we are trying to sign into a new account
                        GetCredentialsCallbackInterface<Boolean, GoogleIdTokenCredential, String> thirdAttemptCallback =
                            (innerInnerSuccess, innerInnerCredential, innerInnerErrorString) ->
                        {
                            if (innerInnerSuccess)
                            {
                                OnSuccess(innerInnerCredential, argCallback);
                            }
                            else
                            {
                                OnAllAttemptsFailed(argCallback, innerInnerErrorString);
                            }
                        };

                        // Third attempt runs only when the second reports the exact marker string
                        // set in onError for NoCredentialException. Any other error ends the flow,
                        // so the two strings must stay identical.
                        AttemptToGetCredentials(false, true, argServerClientId, false, thirdAttemptCallback);
                    }
                    else
                    {
                        OnAllAttemptsFailed(argCallback, innerErrorString);
                    }
                };

                // Second attempt: no account filter and no auto select, so the account picker is
                // shown.
                AttemptToGetCredentials(false, false, argServerClientId, false, secondAttemptCallback);
            }
        };

        // First attempt: only authorized accounts, with auto select only when
        // adtlParamEnableAutoLogin is set. With that flag, this is the only attempt.
        AttemptToGetCredentials(true, false, argServerClientId, adtlParamEnableAutoLogin, firstAttemptCallback);
    }
    //--------------------------------------------------------------------------------------------
    //
    // StartGoogleSignOutFlow
    //
    //--------------------------------------------------------------------------------------------
    public static void StartGoogleSignOutFlow()
    {
        // Clears Google Sign In credential state
        CredentialManager credManager = CredentialManager.create(SFLUtils.GetContext());
        // Sign-out is fire and forget. The null signal means it cannot be cancelled, and both
        // outcomes are ignored. Runnable::run invokes the callback on the thread that delivers it.
        credManager.clearCredentialStateAsync(
            new ClearCredentialStateRequest(),
            null,
            Runnable::run,
            new CredentialManagerCallback<Void, ClearCredentialException>()
            {
                @Override
                public void onResult(Void result)
                {
                    // Not used
                }

                @Override
                public void onError(ClearCredentialException e)
                {
                    // Not used
                }
            }
        );
    }
    //--------------------------------------------------------------------------------------------
    //
    // OnSuccess
    //
    //--------------------------------------------------------------------------------------------
    private static void OnSuccess(GoogleIdTokenCredential argCredential, SFLGoogleSignInCallbackInterface argCallback)
    {
        String id = argCredential.getId();
        String idToken = argCredential.getIdToken();
        // An empty error string accompanies success.
        String errorMessage = "";
        argCallback.OnCallback(true,id,idToken,errorMessage);
    }
    //--------------------------------------------------------------------------------------------
    //
    // OnAllAttemptsFailed
    // Called when all the sign in attempts have failed
    //
    //--------------------------------------------------------------------------------------------
    private static void OnAllAttemptsFailed(SFLGoogleSignInCallbackInterface argCallback, String argErrorString)
    {
        boolean success = false;
        // Failure always reports empty id and token, never null.
        String id = "";
        String idToken = "";
        argCallback.OnCallback(success,id,idToken,argErrorString);
    }
    //--------------------------------------------------------------------------------------------
    //
    // AttemptToGetCredentials
    // Attempts to get credentials based on provided settings
    //
    //--------------------------------------------------------------------------------------------
    private static void AttemptToGetCredentials(boolean argFilterByAuthorizedAccounts,
                                                boolean argTryingToSignIntoNewAccount,
                                                String argServerClientId,
                                                boolean autoSelectEnabled,
                                                GetCredentialsCallbackInterface<Boolean, GoogleIdTokenCredential, String> argOnResultCallback)
    {
        // Any exception while building or launching the request is reported through the same
        // callback, so the flow still finishes with a callback.
        try
        {
            GetCredentialRequest getCredentialRequest;

            // If the user is trying to sign into a new account, we ignore the filter flag since this value is
            // not true in that case even if we actually want to filter (since we're signing into a new account that may not be authorized yet).
            if (!argTryingToSignIntoNewAccount)
            {
                // Retrieve a credential for the user to use to sign in to the app
                //
                // If filtering by authorized accounts,
                //   1) If there are NO previously-authorized google accounts on the device...
                //     a) This request will return a NoCredentialException
                //   2) If there is at least one previously-authorized google account on the device...
                //     a) The auto select setting will determine what happens
                //     b) If auto select is true, this request may return the credential without showing any UI.
                //     c) If auto select is false, the user will be shown an account picker window to manually select an account
                //
                // If not filtering by authorized accounts,
                //   1) This request will show the account picker, where the user will manually select an account
                GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(argFilterByAuthorizedAccounts)
                    .setServerClientId(argServerClientId)
                    .setAutoSelectEnabled(autoSelectEnabled)
                    .build();

                // Non-new-account path: a GetGoogleIdOption that honours the filter and auto
                // select flags.
                getCredentialRequest = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();
            }
            else
            {
                // Retrieve a credential for the user to use to sign in to the app
                getCredentialRequest = new GetCredentialRequest.Builder()
                    .addCredentialOption(new GetSignInWithGoogleOption(argServerClientId, "", ""))
                    .build();
            }

            // Create the CredentialsManager and an Executor to run the Credentials Manager request on a background thread and then call the asynchronous API
            Context context = SFLUtils.GetContext();
            CredentialManager credentialManager = CredentialManager.create(context);
            // Nothing keeps this signal, so the request is never cancelled from here.
            CancellationSignal parentCancellationSignal = new CancellationSignal();
            // Each attempt gets a fresh single-thread executor. The result callbacks, and
            // therefore argCallback, run on that background thread rather than the UI thread.
            // The executor is shut down once its callback runs, so its thread ends afterwards.
            ExecutorService mainExecutor = Executors.newSingleThreadExecutor();
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> credentialManagerCallback =
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>()
                {
                    @Override
                    public void onResult(GetCredentialResponse response)
                    {
                        mainExecutor.shutdown();
                        boolean success = false;
                        GoogleIdTokenCredential idTokenCredential = null;
                        String error = "";

                        Credential credential = response.getCredential();

                        // Check to see the Credential is a CustomCredential (Third party provides the credential)
                        if (credential instanceof CustomCredential)
                        {
                            // Only a custom credential of the Google ID token type counts as
                            // success. Any other type is reported with its type text in the error.
                            CustomCredential customCredential = (CustomCredential) credential;

                            // Check if the Credential type is part of the Google Identity SDK...
                            if (customCredential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"))
                            {
                                // ...and if so, build the Google ID token credential from it
                                idTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                                success = true;
                            }
                            else
                            {
                                error = "Invalid custom credential type: " + customCredential.getType();
                            }
                        }
                        else
                        {
                            error = "Invalid credential: " + credential;
                        }

                        argOnResultCallback.accept(success, idTokenCredential, error);
                    }

                    @Override
                    public void onError(GetCredentialException e)
                    {
                        mainExecutor.shutdown();
                        boolean success = false;
                        GoogleIdTokenCredential idTokenCredential = null;
                        String error = "Error when attempting to get credential: " + e;

                        // Note that we check to make sure we're not already trying to sign in to a new account since this
                        // error (NoCredentialException) would only occur if there were NOT accounts authorized on the device.
                        if (!argFilterByAuthorizedAccounts &&
                            !argTryingToSignIntoNewAccount &&
                            e instanceof NoCredentialException)
                        {
                            // The marker replaces the error text only for an unfiltered,
                            // non-new-account request. A NoCredentialException from the filtered
                            // first attempt keeps the generic message.
                            error = "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL";
                        }

                        argOnResultCallback.accept(success, idTokenCredential, error);
                    }
                };

            // Retrieve a credential for the user to use to sign in to the app
            credentialManager.getCredentialAsync(
                context,
                getCredentialRequest,
                parentCancellationSignal,
                mainExecutor,
                credentialManagerCallback);
        }
        catch (Exception e)
        {
            boolean success = false;
            GoogleIdTokenCredential idTokenCredential = null;
            String error = "Exception when attempting to get credentials: " + e;
            argOnResultCallback.accept(success, idTokenCredential, error);
        }
    }
    //--------------------------------------------------------------------------------------------
    //
    // GetCredentialsCallbackInterface
    //
    //--------------------------------------------------------------------------------------------
    private interface GetCredentialsCallbackInterface<Boolean, GoogleIdTokenCredential, String>
    {
        /**
         * Boolean, GoogleIdTokenCredential and String here are type parameters that shadow the
         * real types. Call sites bind them to the real classes, so success arrives boxed.
         */
        void accept(Boolean innerSuccess, GoogleIdTokenCredential innerCredential, String innerErrorString);
    }
}
