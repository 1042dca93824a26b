package com.teldatec.ozom.helpers;

/**
 * Accepts only dot-separated non-negative integers. Ordering and equality are numeric per part,
 * not by string.
 */
public class Version implements Comparable {

        private String version;

        public final String getVersion() {
            return this.version;
        }

        /**
         * Compares two version string.
         *
         * Use this instead of String.compareTo() for a non-lexicographical
         * comparison that works for version strings. E.g. "1.10".compareTo("1.6").

         * @param v the version to compare to
         * @return <code>0</code> if this == comparedVersion);
         *         a negative integer if this < comparedVersion);
         *         a positive integer if this > comparedVersion);
         */
        public int compareVersion(Version v) {
            // Stays 0 only when every part, padded with zeros, is equal.
            int result = 0;

            // A null argument ranks below any version.
            if (null == v) {
                return 1;
            }

            String[] thisParts = this.getVersion().split("\\.");
            String[] thatParts = v.getVersion().split("\\.");

            int maxLength = Math.max(thisParts.length, thatParts.length);

            for (int i = 0; i < maxLength; i++) {

                // A missing part counts as 0, so "1" equals "1.0" and "1.0.0". "1.10" is above
                // "1.6" because 10 > 6.
                int thisPart = 0;
                if (i < thisParts.length) {

                    // The format check does not limit digit count. A part beyond int range throws
                    // NumberFormatException here.
                    thisPart = Integer.parseInt(thisParts[i]);
                }

                int thatPart = 0;
                if (i < thatParts.length) {

                    thatPart = Integer.parseInt(thatParts[i]);
                }


                if (thisPart < thatPart) {
                    return -1;
                }
                if (thisPart > thatPart) {
                    return 1;
                }
            }

            return result;
        }

        /**
         * Initialise un objet representant une version
         * @param version doit être composée d'entiers séparés par des points
         */
        public Version (String version) {

            if (null == version) {
                throw new IllegalArgumentException("Version can not be null");
            }
            // Rejects empty strings, signs, and leading, trailing or doubled dots.
            if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
                throw new IllegalArgumentException("Invalid version format");
            }

            this.version = version;
        }

        @Override
        public int compareTo(Object o) {
            // A non-Version argument throws ClassCastException.
            return compareVersion((Version) o);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality is numeric, so "1.0" and "1" are equal even though their strings differ.
            return compareVersion((Version) o) == 0;
        }

        @Override
        public int hashCode() {
            // Trailing zero parts are ignored so that numerically equal versions hash alike.
            String[] parts = this.getVersion().split("\\.");
            int end = parts.length;
            while (end > 0 && Integer.parseInt(parts[end - 1]) == 0) {
                end--;
            }
            int hash = 1;
            for (int i = 0; i < end; i++) {
                hash = 31 * hash + Integer.parseInt(parts[i]);
            }
            return hash;
        }
    }
