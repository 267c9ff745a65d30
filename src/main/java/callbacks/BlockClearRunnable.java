package callbacks;

import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * Hides the digit of a PIN block shortly after it was typed.
 */
public final class BlockClearRunnable implements Runnable {
    public final PinEntryFragment fragment;
    public final int index;

    public BlockClearRunnable(PinEntryFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void run() {
        fragment.markBlockFilled(index);
    }
}
