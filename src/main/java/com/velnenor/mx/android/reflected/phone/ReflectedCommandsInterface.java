package com.velnenor.mx.android.reflected.phone;

/**
 * Call forwarding values of the platform's hidden CommandsInterface.
 */
public class ReflectedCommandsInterface {

    public enum Action {
        CF_ACTION_REGISTRATION(3);

        private final int mValue;

        Action(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum Reason {
        CF_REASON_UNCONDITIONAL(0);

        private final int mValue;

        Reason(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
