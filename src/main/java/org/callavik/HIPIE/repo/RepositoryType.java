/*
 * Lists the supported repository kinds, each printing as its constant name, and adds a
 * case-insensitive comparison with a string.
 */
package org.callavik.HIPIE.repo;

public enum RepositoryType {
        GIT,
        LEGACY_HPCC,
        FILE;

        @Override
        public String toString() {
                switch (this) {
                case GIT:
                        return "GIT";
                case LEGACY_HPCC:
                        return "LEGACY_HPCC";
                case FILE:
                        return "FILE";
                }
                return null;
        }

        /**
         * Overloads rather than overrides equals: 'git' matches GIT, and null never matches.
         */
        public Boolean equals(String value){
                if(value == null){
                        return false;
                }
                
                if(value.equalsIgnoreCase(this.toString())){
                        return true;
                }
                
                return false;
        }
}
