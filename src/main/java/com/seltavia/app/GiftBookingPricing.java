/*
 * Computes the discount a gift voucher gives on a booking total, first checking that the voucher
 * fits the chosen formula and group size, and throws IllegalArgumentException with a user-facing
 * message when it does not.
 */
package com.seltavia.app;

public final class GiftBookingPricing {
    private GiftBookingPricing() {}

    public static int discount(String type, int value, boolean formulaEnabled, String requiredCode, String currentCode,
            int adults, boolean perPerson, int basePrice, int maxQuantity, int adultPrice, int total) {
        if (!requiredCode.isEmpty() && !requiredCode.equals(currentCode)) {
            throw new IllegalArgumentException("Ce bon est réservé à une autre formule.");
        }
        long discount = "amount".equals(type) ? value : 0L;
        if ("percent".equals(type)) discount = (long) total * value / 100L;
        if ("free_players".equals(type) || "three_plus_one".equals(type)) {
            if ("free_players".equals(type) && adults < value) {
                throw new IllegalArgumentException("Nombre de joueurs inférieur aux parties offertes.");
            }
            if (!perPerson) {
                throw new IllegalArgumentException("Ce bon nécessite une formule par personne.");
            }
            if ("three_plus_one".equals(type) && adults < 4) {
                throw new IllegalArgumentException("L’offre 3 + 1 nécessite au moins 4 joueurs.");
            }
            // Example: free_players with value 2, basePrice 2000, formulaEnabled, maxQuantity 1
            // and adultPrice 500 gives 4000 + 500 = 4500, then clamped to between 0 and total;
            // unknown types such as "custom" give 0.
            int free = Math.min(adults, "three_plus_one".equals(type) ? 1 : value);
            discount = (long) free * basePrice;
            if (formulaEnabled) discount += (long) Math.min(free, maxQuantity) * adultPrice;
        }
        return (int) Math.max(0L, Math.min(total, discount));
    }
}
