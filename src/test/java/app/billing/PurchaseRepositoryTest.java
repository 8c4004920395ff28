/*
 * Drives PurchaseRepository through BillingClient.setTestPurchases. It collects each subscriber's
 * lists and checks the repository's listener across the subscriptions' lifetime.
 */
package app.billing;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRepositoryTest {

    @Test
    public void changesAreSharedTheLastListReplayedAndTheListenerReleasedWithTheLastSubscriber() {
        // No purchases at first, so the first subscriber's first list is empty.
        BillingClient.setTestPurchases();
        PurchaseRepository repository = new PurchaseRepository(RuntimeEnvironment.getApplication());
        List<List<Purchase>> first = new ArrayList<>();
        List<List<Purchase>> second = new ArrayList<>();
        Purchase purchase = new Purchase("token");

        Disposable one = repository.getPurchaseStream().subscribe(first::add);
        BillingClient.setTestPurchases(purchase);
        // The same list set twice reaches the first subscriber only once, so an unchanged list is
        // not sent again.
        BillingClient.setTestPurchases(purchase);
        Disposable two = repository.getPurchaseStream().subscribe(second::add);

        assertEquals(Arrays.asList(Collections.emptyList(), Collections.singletonList(purchase)), first);
        // A late subscriber gets only the latest list, not the earlier empty one.
        assertEquals(Collections.singletonList(Collections.singletonList(purchase)), second);
        one.dispose();
        // One subscriber still holds on, so the listener stays.
        assertNotNull(repository.getListener());
        two.dispose();
        assertNull(repository.getListener());
    }
}
