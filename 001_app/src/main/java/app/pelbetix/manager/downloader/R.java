package app.pelbetix.manager.downloader;

public final class R {

    private R() {
    }

    public static final class layout {
        public static final int webview_fragment = 0x7f0d0046;

        private layout() {
        }
    }

    public static final class id {
        public static final int main = 0x7f0a00bb;
        public static final int webview = 0x7f0a0127;

        private id() {
        }
    }
}
