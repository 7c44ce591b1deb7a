// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo for a method with a result; setting the result cancels the method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    /** returnValue: what the target method returned so far (its value at a RETURN injection). */
    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    public R getReturnValue() { return returnValue; }

    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }

    /**
     * Null throws here; Mixin's version returns false, 0 or 0.0.
     */
    public boolean getReturnValueZ() { return (Boolean) returnValue; }

    public int getReturnValueI() { return (Integer) returnValue; }

    public float getReturnValueF() { return (Float) returnValue; }
}
