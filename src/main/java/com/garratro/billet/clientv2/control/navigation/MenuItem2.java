/*
 * Lists the entries a navigation drawer can show. Each entry pairs an icon resource and a title
 * resource with a flag that says whether choosing it runs a one-off action or becomes the selected
 * screen. NavigationPanel turns a comma-separated string of these constant names into rows through
 * valueOf, so renaming a constant changes which input is accepted.
 */
package com.garratro.billet.clientv2.control.navigation;

import bg.dskmobile.citybydsk.R;

enum MenuItem2 {

    /**
     * A divider has no icon or title. The row view draws only a line for it and never reads the
     * two zeros.
     */
    DIVIDER(0, 0, true),

    TILES(R.drawable.ic_outline_grid_view_24, R.string.drawer_menu_tiles, false),

    CARDS_ALL(R.drawable.ic_credit_card_thin_black_24, R.string.drawer_menu_mytags_title, false),
    ACCOUNTS(R.drawable.ic_coin_black_24, R.string.drawer_menu_accounts_title, false),

    ROUTES_MAP(R.drawable.ic_map_thin_black_24, R.string.action_drawer_maps, false),
    STORE_FARE(R.drawable.ic_shopping_cart_thin_black_24, R.string.action_drawer_store, false),

    EVENTS(R.drawable.ic_archive_black_24, R.string.action_drawer_events, false),

    /**
     * TICKET_SEARCH and TICKET_SEARCH_BUS share the same icon and title, so they look alike in the
     * drawer. They differ only in which listener callback is dispatched.
     */
    TICKET_SEARCH(R.drawable.ic_tags_black_24, R.string.drawer_menu_store, false),
    TICKET_SEARCH_BUS(R.drawable.ic_tags_black_24, R.string.drawer_menu_store, false),
    TICKETS_ACTIVE(R.drawable.ic_tags_black_24, R.string.drawer_menu_active_tickets, false),

    SAVED_SEARCHES(R.drawable.ic_heart_thin_black_24, R.string.drawer_menu_favorites, false),
    TICKETS_HISTORY(R.drawable.ic_archive_black_24, R.string.drawer_menu_history, false),
    PASSENGER_PROFILES(R.drawable.ic_user_circle_thin_black_24, R.string.drawer_menu_profile, false),

    REPORTS(R.drawable.ic_tasks_black_24, R.string.action_drawer_reports, false),
    DASHBOARD(R.drawable.ic_chart_black_24, R.string.action_drawer_uzcard, false),
    DIRECTORIES(R.drawable.ic_shopping_cart_thin_black_24, R.string.action_drawer_directory, false),

    /**
     * FEEDBACK and LOGOUT are actions: clicking them fires a callback but moves neither the
     * highlight nor the selection history.
     */
    FEEDBACK(R.drawable.ic_mail_black_24, R.string.action_drawer_appeal, true),

    LOGOUT(R.drawable.ic_exit_black_24, R.string.action_drawer_logout, true),

    SETTINGS(R.drawable.ic_settings_black_24, R.string.action_drawer_settings, false);

    /**
     * Read directly by NavigationItemView.bind, which is why they are package-private.
     */
    int iconRes;
    int titleRes;

    /**
     * Checked in NavigationPanel.onItemClick to decide whether a click changes the selection.
     */
    boolean isAction;

    MenuItem2(int iconRes, int titleRes, boolean isAction) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.isAction = isAction;
    }
}
