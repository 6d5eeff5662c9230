package com.rennezo.actionrcu.screens;

class AngleAnimator extends Thread
{
    //moves angle towards targetAngle in small steps and posts each step to the UI thread
    final MainScreen screen;
    private final Object lock = new Object();
    //offset placed behind the current angle when a new target is set
    private final float epsilon = 0.05f;
    //divisor for the step size during the first phase towards the target
    private final float settleDivisor = 6.0f;
    //divisor for gradual arrival at target (in the second phase)
    private final float approachDivisor = 16.0f;
    //divides leftover momentum that points away from the target
    private final float momentumDecay = 1.3f;
    //threshold for arrival to target
    private final float deadband = 0.1f;
    //number of 20 ms steps before the thread waits for a new target
    private final int IDLE_LIMIT = 300;
    private float angle = -135.0f;
    private float nearStart = 0.0f;
    private float targetAngle = 0.0f;
    private float startAngle = 0.0f;
    private float halfDistance = 0.0f;
    private float velocity = 0.0f;
    private float momentum = 0.0f;
    private int idleTicks = 0;
    private final boolean disableInertial = false;

    public AngleAnimator(MainScreen screen)
    {
        this.screen = screen;
    }

    public final void startAnimating() 
    {
        //start idle, so the thread waits for the first target
        idleTicks = IDLE_LIMIT;
        start();
    }

    /**
     * Sets a new target from any thread; the current velocity is carried into momentum so a
     * running motion does not stop abruptly.
     */
    public void setTarget(float f)
    {
        synchronized (lock) {
            targetAngle = f;
            if (f > angle) {
                nearStart = angle - epsilon;
            } else {
                nearStart = angle + epsilon;
            }
            // Half the remaining distance: the first phase ends once less than this is left, e.g.
            // angle -135 and target 45 give 90.
            halfDistance = Math.abs(f - angle) / 2.0f;
            // First-phase steps are computed from startAngle, which is then moved on its own each
            // tick, separately from angle.
            startAngle = angle;
            momentum = velocity;
            velocity = 0.0f;
        }
        // Separate monitor from lock so a sleeping run loop is woken without waiting for a step to
        // finish.
        synchronized (this) {
            idleTicks = 0;
            notify();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {                
                synchronized (this) {
                    // Each pass counts one 20 ms tick; after IDLE_LIMIT ticks the thread blocks
                    // until setTarget resets the count.
                    ++idleTicks;
                    if (idleTicks < IDLE_LIMIT) {
                        wait(20);
                    } else {
                        //about 6 sec passed - wait for a new target
                        wait();//wait manual notify
                    }
                }

                synchronized (lock) {
                    //first phase - more than half of the distance to the target is still ahead
                    if (nearStart < targetAngle && targetAngle - angle > halfDistance || nearStart > targetAngle && angle - targetAngle > halfDistance) {
                        // Momentum pointing away from the target shrinks by momentumDecay each
                        // tick, so a reversal slows gradually.
                        if (nearStart < targetAngle && momentum < 0.0f || nearStart > targetAngle && momentum > 0.0f) {
                            momentum /= momentumDecay;
                        }
                        if (Math.abs(targetAngle - angle) <= halfDistance)
                            angle = halfDistance;
                        else {
                            velocity = (startAngle - nearStart) / settleDivisor;
                            startAngle += velocity;
                            angle += velocity + momentum;
                        }
                    } //second phase of pointer approaching the target
                    else if (targetAngle - nearStart > 0.0f && targetAngle - angle - deadband > 0.0f || targetAngle - nearStart < 0.0f && targetAngle - angle + deadband < 0.0f) {
                        // Each tick covers 1/16 of the remaining gap, so the pointer slows as it
                        // nears the target until within deadband.
                        velocity = (targetAngle - angle) / approachDivisor;
                        angle += velocity;
                    } //finish approaching the target
                    else {
                        // Snaps exactly onto the target once inside deadband, so the pointer does
                        // not creep towards it forever.
                        angle = targetAngle;
                    }
                    // The angle is copied into the shared rotator and drawn later on the UI
                    // thread, so only the latest value is shown.
                    screen.pointerRotator.angle = angle;
                    screen.activity.runOnUiThread(screen.pointerRotator);
                }
            } //while(true)
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    //END class AngleAnimator
}
