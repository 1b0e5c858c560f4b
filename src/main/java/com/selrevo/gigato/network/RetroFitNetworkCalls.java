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

import unnamed.hd;
import unnamed.hg;
import unnamed.hn;
import unnamed.ho;
import unnamed.hu;
import unnamed.hz;
import unnamed.ih;
import unnamed.ii;
import unnamed.il;
import unnamed.im;

/**
 * Builds the HTTP client, shows the shared error toasts, records analytics events and declares the
 * server endpoints.
 */
public class RetroFitNetworkCalls {
    private static final String TAG = "Retrofit";
    public static final String EVENT_LABEL_SUCCESS = "Successful : code - ";
    public static final String EVENT_LABEL_FAILURE_REQUEST = "Failed due to issues with request : code - ";
    public static final String EVENT_LABEL_FAILURE_CONNECTIVITY = "Failed due to connectivity issues";

    public static final String EVENT_ACTION_REFRESH_LATEST_PROMOTION_UNIT = "Refresh Latest Promotion Unit";
    public static final String EVENT_ACTION_ADD_BALANCE = "Add Balance";
    public static final String EVENT_ACTION_APP_INSTALLED = "App Installed";
    public static final String EVENT_ACTION_PROVISION_ON_UPGRADE = "Provision On Upgrade";
    public static final String EVENT_ACTION_REQUEST_RECHARGE = "Request Recharge";
    public static final String EVENT_ACTION_CHECK_DAILY_BONUS_STATUS = "Check Daily Bonus Status";
    public static final String EVENT_ACTION_REDEEM_CODE = "Redeem Code";

    /**
     * Builds a client that trusts only the CA in the bundled asset certificate. If any checked
     * exception is thrown, it is logged and the client is built without the custom socket factory.
     */
    public static OkHttpClient getOkHttpClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try{
            // Loading CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getAssets().open(DefaultNetworkValues.HTTPS_PUBLIC_KEY_FILE));
            Certificate ca;
            // The finally block closes the asset stream even when certificate parsing throws.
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
            // empty store.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Creating a TrustManager that trusts the CAs in our KeyStore.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust manager now accepts only chains that lead to the single "ca" entry.
            tmf.init(keyStore);

            // Creating an SSLSocketFactory that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers and the default random source, so the client presents no certificate
            // of its own.
            sslContext.init(null, tmf.getTrustManagers(), null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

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

        return builder.build();
    }

    /**
     * These toasts use the application context so the shown toast does not hold on to the calling
     * Activity.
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
     * The label joins text and code, for example "Successful : code - 200".
     */
    public static void trackSuccessOnGoogleAnalytics(Context context, int responseCode, String action) {
        GoogAnal.TrackEvent(context, "Gigato Marketplace : Network Call",
                action,
                EVENT_LABEL_SUCCESS + responseCode, 1L);
    }

    /**
     * For example, a 404 gives "Failed due to issues with request : code - 404".
     */
    public static void trackFailureRequestOnGoogleAnalytics(Context context, int responseCode, String action) {
        GoogAnal.TrackEvent(context, "Gigato Marketplace : Network Call",
                action,
                EVENT_LABEL_FAILURE_REQUEST + responseCode, 1L);
    }

    /**
     * No response code is recorded, since none arrived.
     */
    public static void trackFailureConnectivityErrorOnGoogleAnalytics(Context context, String action) {
        GoogAnal.TrackEvent(context, "Gigato Marketplace : Network Call",
                action,
                EVENT_LABEL_FAILURE_CONNECTIVITY, 1L);
    }

    public static class ErrorUtils {
        /**
         * Returns null if conversion throws, because the exception is swallowed. Callers must
         * check for null and then call isValid.
         */
        public static Error parseError(hn<?> response, ho retrofit) {
            hg converter = retrofit.b(Error.class, new Annotation[0]);
            Error error = null;
            try {
                error = (Error) converter.a(response.d());
            } catch (Exception ignored) {
            }
            return error;
        }
    }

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

        /**
         * Valid only when code, message and developerMessage are all present.
         */
        public boolean isValid() {
            return code != null && message != null && developerMessage != null;
        }
    }

    /**
     * The version prefixes (v1 to v4) and numeric suffixes are part of each endpoint path, so
     * changing one targets a different endpoint. The name in braces matches the string given on
     * its parameter.
     */
    public interface ServerCall {
        @hz(a = "getdatapacksize/{userid}")
        hd<Integer> getDataPackSize(@il(a = "userid") String userId);

        @hz(a = "getminimumacceptableversion/{userid}")
        hd<Integer> getMinimumAcceptableVersion(@il(a = "userid") String userId);

        @hz(a = "gethistory/{userid}")
        hd<DataWalletHistory.Response> getDataWalletHistory(@il(a = "userid") String userId);

        @hz(a = "getwalletbalance/{userid}")
        hd<GetWalletBalance.Response> getWalletBalance(@il(a = "userid") String userId);

        @hz(a = "getallpromotionpackagenames/{userid}")
        hd<GetAllPromotionPackagenames.Response> getAllPromotionPackageNames(@il(a = "userid") String userId);

        @ih(a = "getallpromotions5")
        hd<GetAllPromotions.Response> getAllPromotions(@hu GetAllPromotions.Request request);

        @ih(a = "v3/getuserconfig")
        hd<UserConfig> getUserConfig(@hu UserConfig.Request request);

        @ih(a = "v2/senddeviceinformation")
        hd<Void> sendDeviceInformation(@hu DeviceInformation deviceInformation);

        @ih(a = "v3/refreshlatestpromotionunit")
        hd<RefreshLatestPromoUnit.Response> refreshLatestPromoUnit(@hu RefreshLatestPromoUnit.Request request);

        @ih(a = "v2/appinstalled")
        hd<AppInstalled.Response> appInstalled(@hu AppInstalled.Request request);

        @ih(a = "getdailybonusstatus")
        hd<GetDailyBonusStatus.Response> getDailyBonusStatus(@hu GetDailyBonusStatus.Request request);

        @ih(a = "v4/redeemcode")
        hd<RedeemCode.Response> redeemCode(@hu RedeemCode.Request request);

        @ih(a = "v4/addbalance")
        hd<AddBalanceToCloud.Response> addBalanceToCloud(@hu AddBalanceToCloud.Request request);

        @ih(a = "v1/fetchuserid")
        hd<FetchUserId.Response> fetchUserID(@hu FetchUserId.Request request);

        @ih(a = "v4/presignup")
        hd<PreSignUp.Response> preSignUp(@hu PreSignUp.Request request);

        @ih(a = "v4/signupwithsms")
        hd<SignUp.Response> signUp(@hu SignUp.Request request);

        @ih(a = "v4/postsignup")
        hd<PostSignUp.Response> postSignUp(@hu PostSignUp.Request request);

        @ii(a = "v1/updateprofileinformation")
        hd<Integer> updateProfileInformation(@hu UpdateProfileInformation.Request request);

        @ih(a = "requestrecharge3")
        hd<RequestRecharge.Response> requestRecharge(@hu RequestRecharge.Request request);

        @hz(a = "requestrecharge2/{rechargerequestid}")
        hd<RequestRecharge.Response> checkRechargeStatus(@il(a = "rechargerequestid") String rechargeRequestId, @im(a = "userId") String userId);

        @ih(a = "v1/submitfeedback")
        hd<Void> submitFeedback(@hu SubmitFeedback.Request request);

        @ih(a = "ispromovalid")
        hd<Boolean> isPromoValid(@hu IsPromoValid.Request request);

        @ih(a = "v1/login")
        hd<Void> logIn(@hu LogIn.Request request);

        @ih(a = "refreshgcmid")
        hd<Void> refreshGcmToken(@hu RefreshGcmToken.Request request);

        /**
         * Here the name is "userId" with a capital I, unlike "userid" elsewhere, and both
         * spellings must still match.
         */
        @hz(a = "getuserstate/{userId}")
        hd<GetUserState.Response> getUserState(@il(a = "userId") String userId, @im(a = "appVersion") Integer appVersion);
    }
}
