/*
 * Sets up HTTPS for the network layer and declares the server endpoints as a Retrofit interface,
 * along with the toasts and analytics events used around requests. getOkHttpClient builds a client
 * whose trust comes from one bundled certificate, and ServerCall maps each method to a relative
 * path, HTTP verb and body, path or query parameters. The track methods send GoogAnal events under
 * one network-call category, pairing the caller's action string, such as an EVENT_ACTION constant,
 * with a label built from the outcome. ErrorUtils.parseError needs the Retrofit instance so it can
 * reuse its converter to read an error body into Error.
 */
package com.selrevo.gigato.network;

import android.content.Context;
import android.widget.Toast;

import com.selrevo.gigato.network.model.AddBalanceToCloud;
import com.selrevo.gigato.network.model.AppInstalled;
import com.selrevo.gigato.network.model.DataWalletHistory;
import com.selrevo.gigato.network.model.FetchUserId;
import com.selrevo.gigato.network.model.GetAllPromotionPackagenames;
import com.selrevo.gigato.network.model.GetAllPromotions;
import com.selrevo.gigato.network.model.GetDailyBonusStatus;
import com.selrevo.gigato.network.model.GetUserState;
import com.selrevo.gigato.network.model.GetWalletBalance;
import com.selrevo.gigato.network.model.IsPromoValid;
import com.selrevo.gigato.network.model.LogIn;
import com.selrevo.gigato.network.model.PostSignUp;
import com.selrevo.gigato.network.model.PreSignUp;
import com.selrevo.gigato.network.model.RedeemCode;
import com.selrevo.gigato.network.model.RefreshGcmToken;
import com.selrevo.gigato.network.model.RefreshLatestPromoUnit;
import com.selrevo.gigato.network.model.RequestRecharge;
import com.selrevo.gigato.network.model.SignUp;
import com.selrevo.gigato.network.model.SubmitFeedback;
import com.selrevo.gigato.network.model.UpdateProfileInformation;
import com.selrevo.gigato.network.model.UserConfig;
import com.selrevo.gigato.util.DeviceInformation;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class RetroFitNetworkCalls {
    private static final String TAG = "Retrofit";
    /**
     * The success and request-failure prefixes get the HTTP code appended, while the connectivity
     * label is used as it is.
     */
    public static final String EVENT_LABEL_SUCCESS = "Successful : code - ";
    public static final String EVENT_LABEL_FAILURE_REQUEST = "Failed due to issues with request : code - ";
    public static final String EVENT_LABEL_FAILURE_CONNECTIVITY = "Failed due to connectivity issues";

    /**
     * Action names passed as the action argument of the track methods below, one per kind of
     * request.
     */
    public static final String EVENT_ACTION_REFRESH_LATEST_PROMOTION_UNIT = "Refresh Latest Promotion Unit";
    public static final String EVENT_ACTION_ADD_BALANCE = "Add Balance";
    public static final String EVENT_ACTION_APP_INSTALLED = "App Installed";
    public static final String EVENT_ACTION_PROVISION_ON_UPGRADE = "Provision On Upgrade";
    public static final String EVENT_ACTION_REQUEST_RECHARGE = "Request Recharge";
    public static final String EVENT_ACTION_CHECK_DAILY_BONUS_STATUS = "Check Daily Bonus Status";
    public static final String EVENT_ACTION_REDEEM_CODE = "Redeem Code";

    /**
     * Returns a client whose TLS trust comes only from the certificate in the asset named by
     * HTTPS_PUBLIC_KEY_FILE. Any failure during loading or setup is logged and caught, and the
     * client is still built without the custom socket factory. It then uses the platform's default
     * trust, and the caller gets no signal that this happened.
     */
    public static OkHttpClient getOkHttpClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try{
            // Loading CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // If the asset file is missing, opening it throws an IOException, which the
            // IOException handler below catches.
            InputStream caInput = new BufferedInputStream(context.getAssets().open(DefaultNetworkValues.HTTPS_PUBLIC_KEY_FILE));
            Certificate ca;
            // The finally closes the stream whether or not parsing succeeds.
            try
            {
                ca = cf.generateCertificate(caInput);
            } finally
            {
                caInput.close();
            }

            // Creating a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // A KeyStore must be loaded before entries can be set; loading with null creates an
            // empty store, so the bundled certificate is its only entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Creating a TrustManager that trusts the CAs in our KeyStore.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Because the factory is initialised with that store, a server chain is accepted only
            // if it leads to the single bundled certificate.
            tmf.init(keyStore);

            // Creating an SSLSocketFactory that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // With no key managers, the client presents no certificate of its own; the null third
            // argument selects the default random source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // This line runs only when every step above succeeded, so a partial setup is never
            // applied.
            builder.sslSocketFactory(sslSocketFactory);

        }catch(CertificateException ex){
            Logger.error("HTTPS error. CertificateException. " + ex.getMessage());
        }catch(IOException ex){
            Logger.error("HTTPS error. IOException. " + ex.getMessage());
        }catch(KeyStoreException ex){
            Logger.error("HTTPS error. KeyStoreException. " + ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            Logger.error("HTTPS error. NoSuchAlgorithm. " + ex.getMessage());
        } catch (KeyManagementException ex) {
            Logger.error("HTTPS error. KeyManagementException. " + ex.getMessage());
        }

        // The client is built in every case, with or without the custom socket factory.
        return builder.build();
    }

    /**
     * Uses the application context, so the toast does not reference a short-lived caller context.
     */
    public static void showNetworkErrorToast(Context context) {
        Toast.makeText(context.getApplicationContext(), "No Internet Connectivity, please try again.", Toast.LENGTH_LONG).show();
    }

    public static void showRequestErrorToast(Context context) {
        Toast.makeText(context.getApplicationContext(), "There were problems with the request, please try again.", Toast.LENGTH_LONG).show();
    }

    public static void showDeviceNotCompatible(Context context){
        Toast.makeText(context.getApplicationContext(), "Sorry, this device is not compatible with Gigato.", Toast.LENGTH_LONG).show();
    }

    /**
     * Sends one event under the network-call category; the label is the prefix plus the code, so
     * 200 gives "Successful : code - 200".
     */
    public static void trackSuccessOnGoogleAnalytics(Context context, int responseCode, String action) {
        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_NETWORK_CALL,
                action,
                EVENT_LABEL_SUCCESS + responseCode, 1L);
    }

    /**
     * Works like the success variant but uses the request-failure prefix, so 404 gives "Failed due
     * to issues with request : code - 404".
     */
    public static void trackFailureRequestOnGoogleAnalytics(Context context, int responseCode, String action) {
        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_NETWORK_CALL,
                action,
                EVENT_LABEL_FAILURE_REQUEST + responseCode, 1L);
    }

    /**
     * A connectivity failure has no response code, so the label is the fixed connectivity text.
     */
    public static void trackFailureConnectivityErrorOnGoogleAnalytics(Context context, String action) {
        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_NETWORK_CALL,
                action,
                EVENT_LABEL_FAILURE_CONNECTIVITY, 1L);
    }

    public static class ErrorUtils {
        /**
         * Asks the given Retrofit for a body converter targeting Error and applies it to the
         * response's error body. Any exception from the conversion is caught and null is returned.
         * Callers must therefore null-check the result and then use Error.isValid to reject
         * partial bodies.
         */
        public static Error parseError(Response<?> response, Retrofit retrofit) {
            Converter converter = retrofit.responseBodyConverter(Error.class, new Annotation[0]);
            Error error = null;
            try {
                error = (Error) converter.convert(response.errorBody());
            } catch (Exception ignored) {
            }
            return error;
        }
    }

    /**
     * The shape of a server error body; isValid holds only when code, message and developerMessage
     * are all present.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class Error {
        public final Integer code;
        public final String message;
        public final String developerMessage;

        public Error(Integer code, String message, String developerMessage) {
            this.code = code;
            this.message = message;
            this.developerMessage = developerMessage;
        }

        public boolean isValid() {
            return code != null && message != null && developerMessage != null;
        }
    }

    /**
     * Paths are relative to the Retrofit base URL. Call<Void> endpoints discard any body, so their
     * success is judged by the status code alone, while Integer and Boolean endpoints expect a
     * bare value as the body.
     */
    public interface ServerCall {
        @GET("getdatapacksize/{userid}")
        Call<Integer> getDataPackSize(@Path("userid") String userId);

        @GET("getminimumacceptableversion/{userid}")
        Call<Integer> getMinimumAcceptableVersion(@Path("userid") String userId);

        @GET("gethistory/{userid}")
        Call<DataWalletHistory.Response> getDataWalletHistory(@Path("userid") String userId);

        @GET("getwalletbalance/{userid}")
        Call<GetWalletBalance.Response> getWalletBalance(@Path("userid") String userId);

        @GET("getallpromotionpackagenames/{userid}")
        Call<GetAllPromotionPackagenames.Response> getAllPromotionPackageNames(@Path("userid") String userId);

        /**
         * Unlike the other promotion lookups, this one sends its inputs in the request body rather
         * than in a path segment.
         */
        @POST("getallpromotions5")
        Call<GetAllPromotions.Response> getAllPromotions(@Body GetAllPromotions.Request request);

        @POST("v3/getuserconfig")
        Call<UserConfig> getUserConfig(@Body UserConfig.Request request);

        @POST("v2/senddeviceinformation")
        Call<Void> sendDeviceInformation(@Body DeviceInformation deviceInformation);

        @POST("v3/refreshlatestpromotionunit")
        Call<RefreshLatestPromoUnit.Response> refreshLatestPromoUnit(@Body RefreshLatestPromoUnit.Request request);

        @POST("v2/appinstalled")
        Call<AppInstalled.Response> appInstalled(@Body AppInstalled.Request request);

        @POST("getdailybonusstatus")
        Call<GetDailyBonusStatus.Response> getDailyBonusStatus(@Body GetDailyBonusStatus.Request request);

        @POST("v4/redeemcode")
        Call<RedeemCode.Response> redeemCode(@Body RedeemCode.Request request);

        @POST("v4/addbalance")
        Call<AddBalanceToCloud.Response> addBalanceToCloud(@Body AddBalanceToCloud.Request request);

        @POST("v1/fetchuserid")
        Call<FetchUserId.Response> fetchUserID(@Body FetchUserId.Request request);

        @POST("v4/presignup")
        Call<PreSignUp.Response> preSignUp(@Body PreSignUp.Request request);

        @POST("v4/signupwithsms")
        Call<SignUp.Response> signUp(@Body SignUp.Request request);

        @POST("v4/postsignup")
        Call<PostSignUp.Response> postSignUp(@Body PostSignUp.Request request);

        /**
         * This is the only PUT endpoint, and its body is read as a bare Integer.
         */
        @PUT("v1/updateprofileinformation")
        Call<Integer> updateProfileInformation(@Body UpdateProfileInformation.Request request);

        /**
         * Submission posts to requestrecharge3 while the status check below reads
         * requestrecharge2; both map to RequestRecharge.Response.
         */
        @POST("requestrecharge3")
        Call<RequestRecharge.Response> requestRecharge(@Body RequestRecharge.Request request);

        /**
         * The recharge request id goes into the path and the user id into a userId query
         * parameter.
         */
        @GET("requestrecharge2/{rechargerequestid}")
        Call<RequestRecharge.Response> checkRechargeStatus(@Path("rechargerequestid") String rechargeRequestId, @Query("userId") String userId);

        @POST("v1/submitfeedback")
        Call<Void> submitFeedback(@Body SubmitFeedback.Request request);

        @POST("ispromovalid")
        Call<Boolean> isPromoValid(@Body IsPromoValid.Request request);

        @POST("v1/login")
        Call<Void> logIn(@Body LogIn.Request request);

        @POST("refreshgcmid")
        Call<Void> refreshGcmToken(@Body RefreshGcmToken.Request request);

        /**
         * Retrofit leaves out a query parameter whose value is null, so a null appVersion sends no
         * appVersion at all. The path placeholder here is userId, not userid as elsewhere.
         */
        @GET("getuserstate/{userId}")
        Call<GetUserState.Response> getUserState(@Path("userId") String userId, @Query("appVersion") Integer appVersion);
    }
}
