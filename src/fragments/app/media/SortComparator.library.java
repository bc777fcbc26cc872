// Library code that R8 had merged into SortComparator (its non-app cases and helpers), cut from that
// class and kept here, out of the build. Not compiled; see README.

import model.NamedEntry;

import storage.FileNameConstants;


            /**
             * Both arguments must be byte arrays; a null array throws when its length is read.
             */
            case 1:
                byte[] h1 = (byte[]) o1;
                byte[] h2 = (byte[]) o2;
                if (h1.length != h2.length) {
                    // Shorter arrays sort first. Equal lengths compare bytes as signed, so 0x80
                    // (-128) sorts before 0x01.
                    return h1.length - h2.length;
                }
                for (int i = 0; i < h1.length; i++) {
                    if (h1[i] != h2[i]) {
                        // Differences stay within -255 to 255, so the subtraction cannot overflow:
                        // 0x01 against 0x80 gives 1 - (-128) = 129.
                        return h1[i] - h2[i];
                    }
                }
                return 0;

            /**
             * File.lastModified returns 0 for a missing file, so missing files sort after existing
             * ones.
             */
            case 2:
                // Newest file first.
                return Long.compare(((File) o2).lastModified(), ((File) o1).lastModified());

            /**
             * String.compareTo compares UTF-16 units, so "Zoo" sorts before "apple"; a null name
             * throws.
             */
            case 3:
                return ((NamedEntry) o1).name.compareTo(((NamedEntry) o2).name);

            case 4:
                // Descending name order.
                return ((File) o2).getName().compareTo(((File) o1).getName());

            /**
             * Names with equal prefixes compare equal, however they differ after prefixLength.
             */
            case 5:
                // Only the first prefixLength characters count; a shorter name makes substring
                // throw.
                return ((File) o1).getName().substring(0, FileNameConstants.prefixLength).compareTo(((File) o2).getName().substring(0, FileNameConstants.prefixLength));

