/*
 * Connects to Google Play Billing to sell and restore a single in-app product, the remove-ads
 * item. It keeps the result in two places: a persisted flag in AuthPreferences, and the visibility
 * of the llRemoveAds layout, which is shown when nothing is owned and hidden once the item is
 * purchased. After startConnection succeeds, the current purchases and the purchase history are
 * both queried. Owned purchases go through handlePurchases, which checks the signature,
 * acknowledges the purchase and grants the item. A buy starts in initiatePurchase, passes through
 * queryProductDetails to launchBillingFlow, and its result comes back through
 * purchasesUpdatedListener into handlePurchases again.
 */
package com.jalmevik.wordshelper;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;
import java.util.Locale;

public class BillingClass {

    private final String productType = BillingClient.ProductType.INAPP;
    /**
     * The client is replaced in two places: startConnection rebuilds it when it is null, and
     * initiatePurchase rebuilds it when it is not ready, so other code should read this field
     * rather than keep its own reference.
     */
    public BillingClient billingClient;
    private final Context context;
    /**
     * Holds the first result of the last product-details query; the purchase flow params in
     * queryProductDetails are built from it.
     */
    ProductDetails productDetails;
    private final LinearLayout llRemoveAds;
    /**
     * Receives the outcome of every billing flow. A successful purchase is handled with fromUpdate
     * true, so the purchase toast is shown. ITEM_ALREADY_OWNED triggers a fresh query of owned
     * purchases so the entitlement is restored. A cancel is ignored, and any other code shows its
     * debug message.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                handlePurchases(purchases, true);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.d("trad3", "already purchased onPurchaseUpdate" + billingResult.getResponseCode() + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                queryPurchasesAsync();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Nothing to show when the user cancels.
            } else {
                // Handle any other error codes.
                Toast.makeText(context, "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Persists whether remove-ads is granted, so the result outlives this object.
     */
    private AuthPreferences authPreferences;

    /**
     * Builds the client but does not connect it; startConnection must be called before any query
     * will work.
     */
    BillingClass(Context context, LinearLayout llRemoveAds) {
        this.llRemoveAds = llRemoveAds;
        this.context = context;
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener).build();
        authPreferences = new AuthPreferences(context);
    }

    public void startConnection() {

        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener).build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("trad3", "billing setup finished " + billingResult.getResponseCode());
                Log.d("trad3", "billing setup finished " + BillingClient.BillingResponseCode.OK);
                Log.d("trad3", "billing setup finished " + billingClient);
                // The two queries are independent and asynchronous, so their results can arrive in
                // either order. Either of them can clear the flag and show the layout when it
                // finds nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchaseHistoryAsync();
                    queryPurchasesAsync();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect right away.
                startConnection();
            }
        });
    }

    /**
     * Asks for the in-app purchases the account owns now. A non-empty list goes to handlePurchases
     * with fromUpdate false, which grants silently. An empty list clears the flag and shows the
     * remove-ads layout.
     */
    public void queryPurchasesAsync() {
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // A list holding only other products still takes this branch, and
                        // handlePurchases then ignores those products, so the flag is left as it
                        // was.
                        if (purchases.size() > 0) {
                            Log.d("trad3", "query purchases async " + purchases.get(0).getProducts());
                            Log.d("trad3", "handling purchases");
                            handlePurchases(purchases, false);
                        } else {
                            authPreferences.setRemoveAdsToken(false);
                            // The view change is posted with runOnUiThread because views may only
                            // be touched on the UI thread.
                            MainActivity.getmInstanceActivity().runOnUiThread(() -> {
                                llRemoveAds.setVisibility(View.VISIBLE);
                                Log.d("trad","remove ads token is false at queryPurchasesAsync finished");
                            });
                        }
                    }
                }
        );
    }

    /**
     * Only an empty history has any effect here: it clears the flag and shows the layout. A
     * non-empty history changes nothing, and queryPurchasesAsync decides the visible state.
     */
    private void queryPurchaseHistoryAsync() {
        billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchaseHistoryResponseListener() {
                    public void onPurchaseHistoryResponse(
                            BillingResult billingResult, List purchasesHistoryList) {
                        Log.d("trad","purchase history is: " +purchasesHistoryList);
                        if (purchasesHistoryList.isEmpty()){
                            Log.d("trad","setting visibility to visible");
                            authPreferences.setRemoveAdsToken(false);
                            MainActivity.getmInstanceActivity().runOnUiThread(() -> {
                                llRemoveAds.setVisibility(View.VISIBLE);
                                Log.d("trad","setting visibility to visible: "+llRemoveAds.getVisibility());
                            });
                        }
                    }
                }
        );
    }

    /**
     * Starts the buy. When the client is ready, this goes straight to the details query. Otherwise
     * a new client is built and connected, and the query runs only if setup returns OK. Any other
     * setup result shows a toast, and a disconnect during this attempt is ignored.
     */
    public void initiatePurchase() {
        Log.d("trad", "initiating purchase");
        if (billingClient.isReady()) {
            queryProductDetails();
        }
        // not connected: build a fresh client and query once it is ready
        else {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryProductDetails();
                    } else {
                        // Handle any other error codes.
                        Toast.makeText(context, "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    void queryProductDetails() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                SingletonListHelper.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("com.jalmevik.wordshelper.removeads")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                        .build();
        // The request names exactly one product, so at most one ProductDetails is expected back.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        Log.d("trad3", "querying2" + billingResult.getResponseCode());
                        Log.d("trad3", "querying" + productDetailsList.size());
                        Log.d("trad3", "querying" + productDetailsList);
                        Log.d("trad3", "querying" + billingResult.getResponseCode());
                        Log.d("trad3", "querying" + 0);
                        // productDetails is stored from any non-empty list, before the response
                        // code is checked.
                        if (!productDetailsList.isEmpty()) {
                            productDetails = productDetailsList.get(0);
                        }
                        // There are three outcomes: OK with details launches the flow, OK with an
                        // empty list shows the not-found message, and any other code shows the
                        // error text followed by the debug message.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d("trad3", "querying" + productDetailsList.size());
                            // The billing library returns a list of ProductDetails objects with the queried product ID, if any.
                            // This app only needs 1 product; let's compose a list
                            // using the only one productDetails object for this product.
                            if (productDetailsList.size() > 0) {
                                // request the purchase to the user after getting the product details
                                List productList = SingletonListHelper.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(productDetails)
                                        .build());
                                // launchBillingFlow needs the activity to show the purchase sheet.
                                // Its result is delivered to purchasesUpdatedListener, not here.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productList)
                                        .build();
                                // Launch the billing flow
                                billingClient.launchBillingFlow(MainActivity.getmInstanceActivity(), billingFlowParams);
                                Log.d("trad3", "launching billing flow..");
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.removeadsnotfound), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context
                                    , context.getResources().getString(R.string.removeadserror) + " " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    /**
     * Walks the purchases and acts only on those containing the remove-ads product ID. PURCHASED
     * grants the item, PENDING only informs the user, and UNSPECIFIED_STATE revokes it. fromUpdate
     * is true only when called from the billing flow listener, and it decides whether an
     * already-acknowledged purchase shows the purchased toast.
     */
    void handlePurchases(List<Purchase> purchases, boolean fromUpdate) {
        for (Purchase purchase : purchases) {

            Log.d("trad","handlePurchases Started");
            // only the remove-ads product is handled, depending on its purchase state
            if (purchase.getProducts().contains("com.jalmevik.wordshelper.removeads".toLowerCase(Locale.getDefault()))
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.d("trad", "purchase is purchased");

                // verify that the signature is valid and if it is not, show an error and stop.
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // Invalid purchase
                    // valid purchase would return true
                    // show error to user
                    Toast.makeText(context,context.getResources().getString(R.string.removeadserrorinvalid) , Toast.LENGTH_SHORT).show();
                    // This returns from the whole method, so any purchases after this one in the
                    // list are not processed.
                    return;
                }
                // if valid, check if it is already acknowledged and if it is not, acknowledge it.
                if (!purchase.isAcknowledged()) {
                    // An unacknowledged purchase is acknowledged with its token. The item is
                    // granted at once, and ackPurchase sets the flag again once acknowledgement
                    // succeeds. In this branch the purchased toast is shown whether or not
                    // fromUpdate is set.
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                    // grant entitlement to the user without waiting for the acknowledgement.
                    Toast.makeText(context, context.getResources().getString(R.string.removeadspurchased), Toast.LENGTH_SHORT).show();
                    authPreferences.setRemoveAdsToken(true);
                    MainActivity.getmInstanceActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llRemoveAds.setVisibility(View.GONE);
                            Log.d("trad","setting visibility to gone: "+llRemoveAds.getVisibility());
                        }
                    });
                    Log.d("trad","item is purchased but is not acknowledged");
                } else {
                    // For an already-acknowledged purchase, the item is granted only when the flag
                    // is still false. This way, repeated startup queries of an owned item do not
                    // toast or touch the view again.
                    Log.d("trad","purchase is purchased and acknowledeged");
                    // if the purchase is acknowledged
                    // if token hasn't been set before, set it and then grant it
                    if (!authPreferences.getRemoveAdsToken()) {
                        // grant entitlement to the user.
                        authPreferences.setRemoveAdsToken(true);
                        Log.d("trad","remove ads token is true and is acknowledged");
                        MainActivity.getmInstanceActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                llRemoveAds.setVisibility(View.GONE);
                                Log.d("trad","setting visibility to gone2: "+llRemoveAds.getVisibility());
                            }
                        });
                        // A restore from queryPurchasesAsync passes false, so a user who already
                        // owned the item sees no toast at startup.
                        if (fromUpdate) {
                            Toast.makeText(context, context.getResources().getString(R.string.removeadspurchased), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else if (purchase.getProducts().contains("com.jalmevik.wordshelper.removeads".toLowerCase(Locale.getDefault()))
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // A pending purchase leaves the flag and the layout unchanged; a later query or
                // update that reports PURCHASED will grant it.
                Toast.makeText(context, "Purchase is Pending. Please wait a while until we complete the transaction", Toast.LENGTH_SHORT).show();
            } else if (purchase.getProducts().contains("com.jalmevik.wordshelper.removeads".toLowerCase(Locale.getDefault()))
                    && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                // Handle purchase state as UNSPECIFIED_STATE.
                authPreferences.setRemoveAdsToken(false);
                // An unknown state revokes the item: the flag is cleared, the layout is shown
                // again, and the failure message is toasted.
                Log.d("trad","remove ads token is false and purchase unknown");
                MainActivity.getmInstanceActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            llRemoveAds.setVisibility(View.VISIBLE);
                            Log.d("trad","setting visibility to visible: "+llRemoveAds.getVisibility());
                    }
                });
                Toast.makeText(context,context.getResources().getString(R.string.failedtopurchaseads) , Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Runs after acknowledgePurchase. On OK it sets the flag to true again. Any other result
     * leaves the flag as handlePurchases set it, which was already true.
     */
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // grant entitlement to the user.
                authPreferences.setRemoveAdsToken(true);
                Log.d("trad","remove ads token is true and is acknowledged 2");
            }
        }
    };

    /**
     * Reads the public key from string resources and passes it, the purchase JSON and the
     * signature to Security.verifyPurchase. Any exception, such as a missing resource or a
     * malformed key, counts as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            String base64Key = context.getResources().getString(R.string.base64Key);
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }
}
