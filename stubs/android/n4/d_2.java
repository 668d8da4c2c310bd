// Stand-in for the reCAPTCHA service's API, under the minified names the app calls (n4.d_2):
// only its token response, n4.d_2.a_2.
package n4;

public class d_2 {
    /** The answer of a verification: the token the server checks. */
    public static class a_2 {
        private final String token;

        public a_2(String token) {
            this.token = token;
        }

        /** The token. */
        public String c() {
            return token;
        }
    }
}
