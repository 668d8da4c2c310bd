// Stand-in for the reCAPTCHA service's API exception, under the minified name the app calls (t3.b_2).
package t3;

/** The failure of a call to the (stand-in) verification service. */
public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
