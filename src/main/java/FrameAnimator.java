/**
 * Puts frames into world.tileImages[slot]. frames[0] is held for frameDelay and the others change
 * every 200. At least two frames are required.
 */
public final class FrameAnimator {
    private GameWorld world;

    public FrameImage[] frames;

    private long lastFrameTime;

    private byte slot;

    private byte frameIndex = 0;

    private int frameDelay;

    public FrameAnimator(GameWorld world, FrameImage[] frames, byte slot,
            int frameDelay) {
        this.frames = frames;
        this.world = world;
        this.slot = slot;
        this.frameDelay = frameDelay;
        lastFrameTime = world.time;
    }

    public final void advance() {
        // first frame waits frameDelay, the rest cycle every 200 ms
        if (frameIndex == 0) {
            if (world.time - lastFrameTime >= frameDelay) {
                frameIndex++;
                world.tileImages[slot] = frames[frameIndex];
                lastFrameTime = world.time;
            }
        } else {
            if (world.time - lastFrameTime >= 200l) {
                // The wrap returns to frame 0, which then waits frameDelay again.
                frameIndex = (byte) ((frameIndex + 1) % frames.length);
                world.tileImages[slot] = frames[frameIndex];
                lastFrameTime = world.time;
            }
        }
    }
}
