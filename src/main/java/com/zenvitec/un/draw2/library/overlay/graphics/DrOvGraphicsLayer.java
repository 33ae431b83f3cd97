/*
 * Keeps integer-keyed shapes and images, plus grouped objects, inside one sprite layer, and
 * rescales them when the overlay zoom changes. Draw methods build an object, register it under a
 * new id through addObject, attach its sprite to the layer sprite and call update. Repaint methods
 * look up an id and either reset the object found there or create one under that same id. State
 * shared by all of these is m_collection, guarded by its own monitor, the id counter, and m_scale,
 * which every added or reset object receives. The layer's visible-contents flag turns on when the
 * first object enters and off when the collection empties.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.overlay.DrOvLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvSpriteLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

import java.util.LinkedHashMap;

// --------------------------------------------------------------------------------
//
//  DrOvGraphicsLayer.java
//
// --------------------------------------------------------------------------------

public class DrOvGraphicsLayer extends DrOvSpriteLayer implements DrOvLayer
{
    //--------------------------------------------------
    // Static
    //--------------------------------------------------

    private static final Path UnitCirclePath = Path.create();
    private static final Path UnitSquarePath = Path.create();

    /**
     * The circle template has radius 0.5 at the origin, so its diameter is 1, like the unit
     * square. A frame transform can then fit either template to any rectangle.
     */
    static
    {
        UnitCirclePath.addCircle(0, 0, 0.5f, android.graphics.Path.Direction.CW);
        UnitSquarePath.addRect(DrOvGraphic.UnitSquare, android.graphics.Path.Direction.CW);
    }

    /**
     * The transformed shape goes into a fresh path, so the static template is reused unchanged by
     * every call and by the margined variants.
     */
    private static Path CreateRectPath(RectEx r, float rotation)
    {
        Path path = Path.create();
        UnitSquarePath.transform(DrOvGraphic.FrameTransform(r, rotation), path);
        return path;
    }

    /**
     * Same scheme as CreateRectPath, but it starts from the unit circle, giving an ellipse that
     * fits the rotated frame.
     */
    private static Path CreateEllipsePathInRect(RectEx r, float rotation)
    {
        Path path = Path.create();
        UnitCirclePath.transform(DrOvGraphic.FrameTransform(r, rotation), path);
        return path;
    }

    /**
     * Built directly in absolute coordinates with no frame transform, so unlike the other helpers
     * it takes no rotation.
     */
    private static Path CreateCirclePath(PointF pt, float radius)
    {
        Path path = Path.create();
        path.addCircle(pt.x, pt.y, radius, android.graphics.Path.Direction.CW);
        return path;
    }

    //--------------------------------------------------
    // Variables
    //--------------------------------------------------

    private int m_idCounter;

    /**
     * A LinkedHashMap keeps insertion order, so internalUpdate rescales objects in the order they
     * were added. Every access synchronizes on this map.
     */
    private final LinkedHashMap<Integer, DrOvGraphicObject> m_collection = new LinkedHashMap<Integer, DrOvGraphicObject>();

    /**
     * When true, and coordinates are not ignored, internalUpdate derives the scale from overlay
     * density and zoom instead of using 1.
     */
    private boolean m_optimizeStyleAndMarginForZoom;

    /**
     * Holds 0 until the first internalUpdate, so that first call always sees a change and pushes
     * its scale to every object.
     */
    private float m_scale;

    //--------------------------------------------------
    // Accessors: DrOvLayer Override
    //--------------------------------------------------

    @Override
    public DrOvLayerType type()
    {
        return DrOvLayerType.GRAPHICS;
    }

    @Override
    public void clear()
    {
        // Empties the collection and detaches child sprites before the base layer clears its own
        // state.
        removeAllObjects();
        super.clear();
    }

    @Override
    public void destroy()
    {
        removeAllObjects();
        super.destroy();
    }

    //--------------------------------------------------
    // Accessors
    //--------------------------------------------------

    public boolean optimizeStyleAndMarginForZoom()
    {
        return m_optimizeStyleAndMarginForZoom;
    }

    public void setOptimizeStyleAndMarginForZoom(boolean optimizeStyleAndMarginForZoom)
    {
        // Locks on the layer itself, not on m_collection. The refresh runs only on a real change
        // and only while attached to an overlay, because internalUpdate may read the overlay's
        // density and zoom.
        synchronized(this)
        {
            if (m_optimizeStyleAndMarginForZoom != optimizeStyleAndMarginForZoom)
            {
                m_optimizeStyleAndMarginForZoom = optimizeStyleAndMarginForZoom;

                if (m_overlay != null) this.internalUpdate();
            }
        }
    }

    //--------------------------------------------------
    // Draws
    //--------------------------------------------------

    public int drawPath(Path CGPath, DrStSimplePenStyle style)
    {
        DrOvGraphicObject object = new DrOvGraphicPath(CGPath, style);
        // Registering first means the object already carries the current scale when update runs.
        int uid = this.addObject(object);

        object.update();

        return uid;
    }

    public int drawRect(RectEx rect, float rotation, DrStSimplePenStyle style)
    {
        Path CGPath = CreateRectPath(rect, rotation);

        return this.drawPath(CGPath, style);
    }

    public int drawRect(RectEx rect, float rotation, DrStSimplePenStyle style, float margin)
    {
        // Passes the shared unit-square template together with the frame, rotation and margin to a
        // margined object, instead of baking the frame into a new path here.
        return this.drawPath(UnitSquarePath, style, rect, rotation, margin);
    }

    public int drawCircleAtPoint(PointF center, float radius, DrStSimplePenStyle style)
    {
        Path CGPath = CreateCirclePath(center, radius);

        return this.drawPath(CGPath, style);
    }

    public int drawCircleAtPoint(PointF center, float radius, DrStSimplePenStyle style, float margin)
    {
        // The circle becomes its bounding square, e.g. center (5,5) and radius 3 give
        // RectEx(2,2,6,6). Rotation is 0 because a circle needs none.
        RectEx rect = new RectEx(center.x - radius, center.y - radius, radius * 2f, radius * 2f);

        return this.drawPath(UnitCirclePath, style, rect, 0, margin);
    }

    public int drawEllipseInRect(RectEx rect, float rotation, DrStSimplePenStyle style)
    {
        Path CGPath = CreateEllipsePathInRect(rect, rotation);

        return this.drawPath(CGPath, style);
    }

    public int drawEllipseInRect(RectEx rect, float rotation, DrStSimplePenStyle style, float margin)
    {
        return this.drawPath(UnitCirclePath, style, rect, rotation, margin);
    }

    public int drawImage(Bitmap image, PointF upperLeft, float rotation, float alpha)
    {
        // The frame takes the bitmap's pixel size, e.g. a 64x32 image at (10,20) gives
        // RectEx(10,20,64,32).
        RectEx frame = new RectEx(upperLeft.x, upperLeft.y, image.getWidth(), image.getHeight());

        return this.drawImage(image, frame, rotation, alpha);
    }

    public int drawImage(Bitmap image, RectEx frame, float rotation, float alpha)
    {
        DrOvGraphicObject object = new DrOvGraphicImage(image, alpha, frame, rotation);
        int uid = this.addObject(object);

        object.update();

        return uid;
    }

    //--------------------------------------------------
    // Repaints
    //--------------------------------------------------

    public void repaintPath(Path CGPath, DrStSimplePenStyle style, int uid)
    {
        DrOvGraphicPath path = null;

        synchronized(m_collection)
        {
            // The id must be absent or hold a DrOvGraphicPath; an object of another class makes
            // this cast throw ClassCastException. Only the lookup runs under the lock.
            path = (DrOvGraphicPath)m_collection.get(uid);
        }

        if (path != null)
        {
            path.resetPath(CGPath, style);
            // A reset object gets the current scale again before its update.
            path.setScale(m_scale);
        }
        else
        {
            path = new DrOvGraphicPath(CGPath, style);
            // An unknown id creates the path under the caller's id, so repaint also serves as
            // draw-with-chosen-id. Later generated ids skip it, because addObject checks the map.
            this.addObject(path, uid);
        }

        path.update();
    }

    public void repaintRect(RectEx rect, float rotation, DrStSimplePenStyle style, int uid)
    {
        Path CGPath = CreateRectPath(rect, rotation);

        this.repaintPath(CGPath, style, uid);
    }

    public void repaintRect(RectEx rect, float rotation, DrStSimplePenStyle style, float margin, int uid)
    {
        this.repaintPath(UnitSquarePath, style, rect, rotation, margin, uid);
    }

    public void repaintCircleAtPoint(PointF center, float radius, DrStSimplePenStyle style, int uid)
    {
        Path CGPath = CreateCirclePath(center, radius);

        this.repaintPath(CGPath, style, uid);
    }

    public void repaintCircleAtPoint(PointF center, float radius, DrStSimplePenStyle style, float margin, int uid)
    {
        // Same bounding-square conversion as drawCircleAtPoint.
        RectEx rect = new RectEx(center.x - radius, center.y - radius, radius * 2, radius * 2);

        this.repaintPath(UnitCirclePath, style, rect, 0, margin, uid);
    }

    public void repaintEllipseInRect(RectEx rect, float rotation, DrStSimplePenStyle style, int uid)
    {
        Path CGPath = CreateEllipsePathInRect(rect, rotation);

        this.repaintPath(CGPath, style, uid);
    }

    public void repaintEllipseInRect(RectEx rect, float rotation, DrStSimplePenStyle style, float margin, int uid)
    {
        this.repaintPath(UnitCirclePath, style, rect, rotation, margin, uid);
    }

    public void repaintImage(Bitmap image, PointF upperLeft, float rotation, float alpha, int uid)
    {
        RectEx frame = new RectEx(upperLeft.x, upperLeft.y, image.getWidth(), image.getHeight());

        this.repaintImage(image, frame, rotation, alpha, uid);
    }

    public void repaintImage(Bitmap image, RectEx frame, float rotation, float alpha, int uid)
    {
        DrOvGraphicImage obj = null;

        synchronized (m_collection)
        {
            // The id must be absent or hold a DrOvGraphicImage, or the cast throws
            // ClassCastException.
            obj = (DrOvGraphicImage)m_collection.get(uid);
        }

        if (obj != null)
        {
            obj.resetImage(image,alpha,frame,rotation);
            obj.setScale(m_scale);
        }
        else
        {
            obj = new DrOvGraphicImage(image, alpha, frame, rotation);
            this.addObject(obj, uid);
        }

        obj.update();
    }

    //--------------------------------------------------
    // Visibility
    //--------------------------------------------------

    public void removeObjectWithId(int uid)
    {
        synchronized (m_collection)
        {
            // An unknown id does nothing. Removing the last object clears the layer's
            // visible-contents flag, and the object's sprite is detached while the lock is still
            // held.
            DrOvGraphicObject object = m_collection.get(uid);
            if (object != null)
            {
                m_collection.remove(uid);
                if (m_collection.size() == 0) super.setHasVisibleContents(false);

                m_sprite.removeChild(object.sprite());
            }
        }
    }

    public void removeAllObjects()
    {
        synchronized (m_collection)
        {
            // The flag is cleared even when the collection was already empty. Child sprites are
            // removed after the lock is released.
            m_collection.clear();
            super.setHasVisibleContents(false);
        }

        m_sprite.removeChildren();
    }

    public void showObjectWithId(int uid)
    {
        DrOvGraphicObject object = null;

        synchronized (m_collection)
        {
            object = m_collection.get(uid);
        }

        if (object != null)
        {
            // Unknown ids are ignored, and setVisible is called only when the state actually
            // differs; hideObjectWithId follows the same pattern.
            boolean visible = object.visible();
            if (!visible) object.setVisible(true);
        }
    }

    public void hideObjectWithId(int uid)
    {
        DrOvGraphicObject object = null;

        synchronized (m_collection)
        {
            object = m_collection.get(uid);
        }

        if (object != null)
        {
            boolean visible = object.visible();
            if (visible) object.setVisible(false);
        }
    }

    public boolean checkObjectWithId(int uid)
    {
        DrOvGraphicObject object = null;

        synchronized (m_collection)
        {
            object = m_collection.get(uid);
        }

        // True for any registered kind, including complex objects and hidden objects.
        return object != null;
    }

    //--------------------------------------------------
    // Etc
    //--------------------------------------------------

    public void applyStyle(DrStSimplePenStyle style, int uid)
    {
        DrOvGraphicObject object = null;

        synchronized(m_collection)
        {
            object = m_collection.get(uid);
        }

        // Only path objects take a pen style. An id holding an image or a complex object, or no
        // object at all, is ignored silently, since instanceof is false for null.
        if (object instanceof DrOvGraphicPath)
        {
            DrOvGraphicPath path = (DrOvGraphicPath)object;
            path.setStyle(style);
            path.update();
        }
    }

    public void setDropShadowWithColor(Integer argbColor, float blurOpacity, PointF offset, float blurRadius, int uid)
    {
        DrOvGraphicObject object = null;

        synchronized(m_collection)
        {
            object = m_collection.get(uid);
        }

        // Applies to any registered kind, including complex objects.
        if (object != null)
        {
            object.setShadowColor(argbColor, blurOpacity, offset, blurRadius);
        }
    }

    //--------------------------------------------------
    // Complex Object: Creation
    //--------------------------------------------------

    public int createComplexObjectId()
    {
        // Registers an empty group and returns its id; the add methods below take that id to put
        // shapes into the group.
        DrOvComplexObject obj = new DrOvComplexObject();
        return this.addObject(obj);
    }

    public void addPath(Path CGPath, DrStSimplePenStyle style, int complexObjectId)
    {
        // complexObjectForId returns null for a missing id or an id that holds a plain shape, so
        // those calls are silently ignored. The added object is not entered in m_collection, so it
        // gets no id of its own.
        DrOvComplexObject collection = this.complexObjectForId(complexObjectId);

        if (collection != null)
        {
            DrOvGraphicObject object = new DrOvGraphicPath(CGPath, style);
            collection.addObject(object);
            object.update();
        }
    }

    public void addRect(RectEx r, float rotation, DrStSimplePenStyle style, int complexObjectId)
    {
        Path CGPath = CreateRectPath(r, rotation);
        this.addPath(CGPath, style, complexObjectId);
    }

    public void addRect(RectEx r, float rotation, DrStSimplePenStyle style, float margin, int complexObjectId)
    {
        DrOvComplexObject collection = this.complexObjectForId(complexObjectId);

        if (collection != null)
        {
            // The margined form of the rectangle, as in drawRect with a margin, but added to the
            // group.
            DrOvGraphicObject object = new DrOvGraphicMarginedPath(UnitSquarePath, style, r, rotation, margin);
            collection.addObject(object);
            object.update();
        }
    }

    public void addCircleAtPoint(PointF pt, float radius, DrStSimplePenStyle style, int complexObjectId)
    {
        Path CGPath = CreateCirclePath(pt, radius);
        this.addPath(CGPath, style, complexObjectId);
    }

    public void addCircleAtPoint(PointF pt, float radius, DrStSimplePenStyle style, float margin, int complexObjectId)
    {
        DrOvComplexObject collection = this.complexObjectForId(complexObjectId);

        if (collection != null)
        {
            // Same bounding-square conversion as drawCircleAtPoint, e.g. pt (5,5) and radius 3
            // give RectEx(2,2,6,6).
            RectEx r = new RectEx(pt.x - radius, pt.y - radius, radius * 2, radius * 2);
            DrOvGraphicObject object = new DrOvGraphicMarginedPath(UnitCirclePath, style, r, 0, margin);
            collection.addObject(object);
            object.update();
        }
    }

    public void addEllipseInRect(RectEx r, float rotation, DrStSimplePenStyle style, int complexObjectId)
    {
        Path CGPath = CreateEllipsePathInRect(r, rotation);
        this.addPath(CGPath, style, complexObjectId);
    }

    public void addEllipseInRect(RectEx r, float rotation, DrStSimplePenStyle style, float margin, int complexObjectId)
    {
        DrOvComplexObject collection = this.complexObjectForId(complexObjectId);

        if (collection != null)
        {
            DrOvGraphicObject object = new DrOvGraphicMarginedPath(UnitCirclePath, style, r, rotation, margin);
            collection.addObject(object);
            object.update();
        }
    }

    public void addImage(Bitmap img, PointF upperLeft, float rotation, float alpha, int complexObjectId)
    {
        RectEx frame = new RectEx(upperLeft.x, upperLeft.y, img.getWidth(), img.getHeight());
        this.addImage(img, frame, rotation, alpha, complexObjectId);
    }

    public void addImage(Bitmap img, RectEx frame, float rotation, float alpha, int complexObjectId)
    {
        DrOvComplexObject collection = this.complexObjectForId(complexObjectId);

        if (collection != null)
        {
            DrOvGraphicObject object = new DrOvGraphicImage(img, alpha, frame, rotation);
            collection.addObject(object);
            object.update();
        }
    }

    public void setAlpha(float alpha, int complexObjectId)
    {
        DrOvComplexObject collection = this.complexObjectForId(complexObjectId);
        // Alpha applies only to complex objects; ids of plain shapes or images are ignored.
        if (collection != null) collection.setAlpha(alpha);
    }

    public void clearComplexObjectWithId(int complexObjectId)
    {
        DrOvComplexObject collection = this.complexObjectForId(complexObjectId);

        // Only the group's own clear runs, so the group stays registered under its id and can be
        // refilled with the add methods.
        if (collection != null) collection.clear();
    }

    //--------------------------------------------------
    // Private
    //--------------------------------------------------

    private int drawPath(Path CGPath, DrStSimplePenStyle style, RectEx frame, float rotation, float margin)
    {
        // Shared by the margined drawRect, drawCircleAtPoint and drawEllipseInRect overloads.
        DrOvGraphicObject object = new DrOvGraphicMarginedPath(CGPath, style, frame, rotation, margin);
        int uid = this.addObject(object);

        object.update();

        return uid;
    }

    private void repaintPath(Path CGPath, DrStSimplePenStyle style, RectEx frame, float rotation, float margin, int uid)
    {
        DrOvGraphicMarginedPath margined = null;

        synchronized (m_collection)
        {
            // The id must be absent or hold a DrOvGraphicMarginedPath, or the cast throws
            // ClassCastException.
            margined = (DrOvGraphicMarginedPath)m_collection.get(uid);
        }

        if (margined != null)
        {
            margined.resetPath(CGPath, style, frame, rotation, margin);
            margined.setScale(m_scale);
        }
        else
        {
            margined = new DrOvGraphicMarginedPath(CGPath, style, frame, rotation, margin);
            this.addObject(margined, uid);
        }

        margined.update();
    }

    private int addObject(DrOvGraphicObject object)
    {
        // The scale is set before the object becomes reachable through the map, so internalUpdate
        // never meets it unscaled.
        object.setScale(m_scale);
        int uid;

        synchronized (m_collection)
        {
            // The counter advances past ids already taken, including ids chosen by repaint calls,
            // e.g. counter 4 with ids 5 and 6 taken yields 7. It never resets, even after
            // removeAllObjects.
            do { m_idCounter += 1; } while (m_collection.get(m_idCounter) != null);

            // The size check comes before put, so the flag turns on only when the first object
            // enters an empty collection.
            if (m_collection.size() == 0)
            {
                super.setHasVisibleContents(true);
            }

            m_collection.put(m_idCounter, object);
            uid = m_idCounter;
        }

        // The sprite is attached outside the lock, after the object is already in the map.
        m_sprite.addChild(object.sprite());

        // Returns the id captured under the lock, so it is always the one put here.
        return uid;
    }

    /**
     * Used only after a lookup found nothing under uid. The counter is left untouched, since the
     * loop in the other addObject skips any id already in the map.
     */
    private void addObject(DrOvGraphicObject object, int uid)
    {
        object.setScale(m_scale);

        synchronized (m_collection)
        {
            if (m_collection.size() == 0)
            {
                super.setHasVisibleContents(true);
            }

            m_collection.put(uid, object);
        }

        m_sprite.addChild(object.sprite());
    }

    private DrOvComplexObject complexObjectForId(int complexObjectId)
    {
        DrOvGraphicObject object = null;

        synchronized (m_collection)
        {
            object = m_collection.get(complexObjectId);
        }

        // Any object that is not a DrOvComplexObject, or a missing id, maps to null, which the
        // callers treat as "no group".
        if (object instanceof DrOvComplexObject)
            object = (DrOvComplexObject)object;
        else
            object = null;

        return (DrOvComplexObject)object;
    }

    @Override
    public void internalUpdate()
    {
        float scale = 1.0f;

        if (!m_ignoreCoordinates && m_optimizeStyleAndMarginForZoom)
        {
            // Scale falls as zoom rises, e.g. density 2.0 and zoom 4.0 give 0.5. With coordinates
            // ignored or the option off, the scale stays at 1.
            scale = m_overlay.density() / m_overlay.zoom();
        }

        // Objects are rescaled and updated only when the scale really changes, so repeated calls
        // at the same zoom skip the whole loop. The loop runs under the collection lock.
        if (scale != m_scale)
        {
            m_scale = scale;

            synchronized (m_collection)
            {
                for (DrOvGraphicObject object : m_collection.values())
                {
                    object.setScale(scale);
                    object.update();
                }
            }
        }

        // The base layer update runs on every call, whether or not the scale changed.
        super.internalUpdate();
    }
}
