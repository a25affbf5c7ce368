/*
 * Checks the remove-ads flow, with BillingClient.ownedPurchases deciding what the store reports at
 * launch. The tests tap the remove-ads row, launch with a badly signed purchase and then a pending
 * one, and call Security.verifyPurchase directly with a fresh RSA key. tearDown empties
 * ownedPurchases so purchases never carry over between tests.
 */
package com.jalmevik.wordshelper;

import static org.junit.Assert.*;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    /**
     * Changing purchaseState from 0 to 4 is how the second test gets a purchase the app reports as
     * pending.
     */
    private static final String PURCHASED = "{\"productId\":\"com.jalmevik.wordshelper.removeads\",\"purchaseState\":0,\"purchaseToken\":\"token\"}";

    @After
    public void tearDown() {
        BillingClient.ownedPurchases.clear();
    }

    @Test
    public void unpaidShowsRemoveAdsAndThePurchaseEndsUnpaid() {
        MainActivity activity = TestApp.launchAgain().get();
        View removeAds = activity.findViewById(R.id.llRemoveAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        removeAds.performClick();
        // The purchase attempt ends in an error toast, leaving the row shown and the flag false.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error No payment can be made here"));
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertFalse(new AuthPreferences(activity).getRemoveAdsToken());
    }

    @Test
    public void reportedPurchasesAreCheckedAgainstTheKey() throws Exception {
        // Test code alone gives the store stand-in a purchase: this one is not signed by base64Key.
        BillingClient.ownedPurchases.add(new Purchase(PURCHASED, Base64.getEncoder().encodeToString("forged".getBytes())));
        MainActivity activity = TestApp.launchAgain().get();
        assertEquals(activity.getString(R.string.removeadserrorinvalid), ShadowToast.getTextOfLatestToast());
        assertFalse(new AuthPreferences(activity).getRemoveAdsToken());
        assertEquals(View.GONE, activity.findViewById(R.id.llRemoveAds).getVisibility());

        // Replaces the first owned purchase, this time with an empty signature, before launching
        // again.
        BillingClient.ownedPurchases.set(0, new Purchase(PURCHASED.replace("\"purchaseState\":0", "\"purchaseState\":4"), ""));
        TestApp.launchAgain();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase is Pending"));
    }

    @Test
    public void verifyPurchaseChecksTheSignature() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASED.getBytes(StandardCharsets.UTF_8));
        // The signature is base64 of SHA1withRSA over the exact JSON bytes, and the key is its
        // X.509 encoding in base64, which matches what verifyPurchase decodes.
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(Security.verifyPurchase(publicKey, PURCHASED, signature));
        // Changing one field breaks the signature, an empty signature is refused before any key
        // work, and a string that isn't a key fails to decode; each gives false.
        assertFalse(Security.verifyPurchase(publicKey, PURCHASED.replace("token", "other"), signature));
        assertFalse(Security.verifyPurchase(publicKey, PURCHASED, ""));
        assertFalse(Security.verifyPurchase("not a key", PURCHASED, signature));
    }
}
