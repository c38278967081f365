// Stand-in for the Branch deep-link SDK: a link error (links are made on the device, so none is ever given).
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
