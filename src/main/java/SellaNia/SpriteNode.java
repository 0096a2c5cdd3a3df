/*
 * Holds one sprite instance whose position is kept in fixed point with 8 fractional bits, relative
 * to a chain of parent nodes. paint adds up the positions along that chain, shifts the sum to
 * whole pixels, and picks a draw mode from the signs of frameTick, animIndex and frameIndex.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;

// Container class for a sprite instance with position and animation state
final class SpriteNode
{
    int fixedX;   // fixed-point X position (8 fractional bits)
    int fixedY;   // fixed-point Y position (8 fractional bits)
    int flags;
    SpriteSheet sprite;
    int animIndex;
    int frameIndex;
    int frameTick;
    SpriteNode parent;

    SpriteNode(SpriteSheet sheet, SpriteNode parentNode)
    {
        sprite = sheet;
        parent = parentNode;
    }

    final void setPosition(int x, int y)
    {
        // For example, x = 5 is stored as 1280, and paint shifts it back to 5. Because the shift
        // back is arithmetic, negative positions also round-trip.
        fixedX = x << 8;
        fixedY = y << 8;
    }

    final void setAnimation(int anim)
    {
        if (anim != animIndex)
        {
            animIndex = anim;
            // Resetting frameTick to 0 also puts paint into its anchored-draw branch.
            frameIndex = 0;
            frameTick = 0;
        }
    }

    final void paint(Graphics g)
    {
        if (sprite == null)
        {
            return;
        }
        int totalX = fixedX;
        int totalY = fixedY;
        SpriteNode p = parent;
        // Offsets are added from every ancestor, so the parent chain must end in null; a cycle
        // would loop forever.
        for (; p != null; p = p.parent)
        {
            totalX += p.fixedX;
            totalY += p.fixedY;
        }
        int screenX = screenXFixed(totalX);
        int screenY = screenYFixed(totalY);
        // frameTick >= 0 draws an anchored entry. Otherwise animIndex >= 0 draws that frame
        // directly, or else frameIndex >= 0 draws a whole part group. If all three are negative,
        // nothing is drawn.
        if (frameTick >= 0)
        {
            sprite.drawAnchored(g, animIndex, frameIndex, screenX, screenY, flags, 0, 0);
            return;
        }
        if (animIndex >= 0)
        {
            sprite.drawFrame(g, animIndex, screenX, screenY, flags);
            return;
        }
        if (frameIndex >= 0)
        {
            sprite.drawAllParts(g, frameIndex, screenX, screenY, flags, 0, 0);
        }
    }

    private static int screenXFixed(int v)
    {
        return v >> 8;
    }

    private static int screenYFixed(int v)
    {
        return v >> 8;
    }
}
