package com.tibco.security;

/**
 * An SSL endpoint whose cipher suites can be restricted by strength.
 */
public interface RestrictedCiphers
{
    /**
     * The strengths, weakest restriction first; an endpoint stores the ordinal.
     */
    public enum CipherStrength
    {
        /**
         * Endpoints store ordinals, so add constants only at the end and never reorder. For
         * example, AtLeast128Bit is stored as 2.
         */
        AllCiphers,
        NoExportableCiphers,
        AtLeast128Bit,
        MoreThan128Bit,
        AtLeast256Bit;

        /**
         * @param ordinal the stored ordinal
         * @return the strength, or null if the ordinal is out of range
         */
        public static CipherStrength fromOrdinal(int ordinal)
        {
            CipherStrength[] all = values();
            // Out-of-range input gives null, not an exception; callers must handle it.
            return (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : null;
        }
    }

    /**
     * @param cipherStrength the ordinal of a {@link CipherStrength}
     */
    public void setDisabledCiphers(int cipherStrength);

    /**
     * @return the ordinal of the {@link CipherStrength} in force
     */
    public int getDisabledCiphers();
}
