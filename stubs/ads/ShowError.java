// Stand-in for an ad SDK's show error. No ad service is reached.
package ads;

public class ShowError {

    public final int code;
    public final String message;

    public ShowError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
