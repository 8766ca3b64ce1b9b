package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class MenuHelper {

    /**
     * Applique la visibilité des menus "Premium" selon l'état d'abonnement de l'utilisateur.
     *
     * @param menu    Le menu de l'activité
     * @param context Contexte de l'activité
     * @param id1     ID du premier menu à gérer
     * @param id2     ID du deuxième menu à gérer
     * @param id3     ID du troisième menu à gérer
     */
    public static void applyPremiumVisibility(Menu menu, Context context, int id1, int id2, int id3) {
        if (menu == null || context == null) return;

        // The three items are shown only while the subscription is active, and hidden otherwise.
        boolean isPremium = SubscriptionManager.isActive(context);

        setItemVisible(menu, id1, isPremium);
        setItemVisible(menu, id2, isPremium);
        setItemVisible(menu, id3, isPremium);
    }

    private static void setItemVisible(Menu menu, int itemId, boolean visible) {
        // An id that is absent from the menu, or a failing lookup, leaves the menu unchanged.
        try {
            MenuItem item = menu.findItem(itemId);
            if (item != null) item.setVisible(visible);
        } catch (Exception ignored) {
        }
    }
}
