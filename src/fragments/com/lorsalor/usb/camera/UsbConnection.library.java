// Library code that R8 had merged into UsbConnection (its non-app cases and helpers), cut from that
// class and kept here, out of the build. Not compiled; see README.

import java.util.ArrayList;

import java.util.Map;

    /**
     * For kind 1 the fields are reused: viewModel holds byteCount, application createdAt,
     * usbManager lastModifiedAt, usbDevice lastAccessedAt and connection the extras map.
     */
    public final int kind;

        /**
         * Kind 0 makes toString return the superclass's toString.
         */
        kind = 0;


    @Override
    public String toString() {
        switch (kind) {
            case 1: {
                // A fresh list is built on each call; flags come first, then the four Long values,
                // then extras, in this fixed order.
                ArrayList<String> list = new ArrayList<>();
                // regularFile and directory are independent, so both labels can appear together.
                if (regularFile) {
                    list.add("isRegularFile");
                }
                if (directory) {
                    list.add("isDirectory");
                }
                // Each entry is listed only when set, and extras only when not empty.
                Long byteCount = (Long) viewModel;
                if (byteCount != null) {
                    // The Long is joined by string concatenation, so 4096 gives byteCount=4096.
                    list.add("byteCount=" + byteCount);
                }
                Long createdAt = (Long) application;
                if (createdAt != null) {
                    list.add("createdAt=" + createdAt);
                }
                Long lastModifiedAt = (Long) usbManager;
                if (lastModifiedAt != null) {
                    list.add("lastModifiedAt=" + lastModifiedAt);
                }
                Long lastAccessedAt = (Long) usbDevice;
                if (lastAccessedAt != null) {
                    list.add("lastAccessedAt=" + lastAccessedAt);
                }
                // connection is read without a null check, so it must hold a Map whenever kind is
                // 1.
                Map extras = (Map) connection;
                if (!extras.isEmpty()) {
                    list.add("extras=" + extras);
                }
                return F3.d_2.j0(list, ", ", "FileMetadata(", ")", null, 56);
            }
            default:
                return super.toString();
        }
    }

    /**
     * Sets kind 1 and stores each Long in the reused field named on kind; any of them may be null
     * and is then left out of toString.
     */
    public UsbConnection(boolean regularFile, boolean directory, Long byteCount, Long createdAt, Long lastModifiedAt,
            Long lastAccessedAt) {
        kind = 1;
        this.regularFile = regularFile;
        this.directory = directory;
        viewModel = byteCount;
        application = createdAt;
        usbManager = lastModifiedAt;
        usbDevice = lastAccessedAt;
        // Extras always start as F3.m_2.w, since this constructor takes no map.
        connection = F3.m_2.w;
    }
