/*
 * Collects the backend endpoint addresses and network timeouts as compile-time constants, forming
 * each endpoint by appending a path to BASE_URL.
 */
package com.belvifen.whatsappstatuts.Utils;

/**
 * Constantes réseau centralisées.
 */
public final class ApiConstants {

    /**
     * The private constructor prevents instantiation, so the class is used only through its static
     * fields.
     */
    private ApiConstants() {}

    /** URL de base du backend */
    public static final String BASE_URL = "https://backend.example";

    public static final String VALIDATE = BASE_URL + "/api/subscription";

    public static final String CONNECT = BASE_URL + "/api/subscription/connect";

    public static final String COMPLAINT = BASE_URL + "/api/subscription/complaint";

    public static final String PAYMENT_INITIATE = BASE_URL + "/api/payment/initiate";

    public static final String PAYMENT_STATUS   = BASE_URL + "/api/payment/status";

    public static final String PAYMENT_CHECK    = BASE_URL + "/api/payment/check";

    public static final String TOGGLE_SLOT = BASE_URL + "/api/subscription/toggle-slot";

    /* ── Timeouts réseau (ms) ──────────────────────────── */
    public static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Both timeouts are in milliseconds, 10 s each.
     */
    public static final int READ_TIMEOUT_MS    = 10_000;
}
