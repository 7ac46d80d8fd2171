/*
 * Builds one Path made of twelve closed shapes, each formed from moveTo, cubic curves and straight
 * lines. The points lie roughly between 19.5 and 76.5 horizontally and 21.5 and 78.2 vertically,
 * centred near (48, 50), so callers must scale and translate the path to place it. The bands meet
 * at y 48.4 and 50.4, leaving a 2-unit gap, so a filled result shows separated pieces instead of
 * one solid shape. A new Path is returned on every call, so a caller can transform its copy
 * without affecting others.
 */
package app.syritix.player;

import android.graphics.Path;

final class GlobePath {
    static Path create() {
        Path p = new Path();
        // Each group from moveTo to close is one separate closed shape; the shapes never share
        // edges, so the default winding fill paints each one on its own.
        p.moveTo(48.3f,78.2f);p.cubicTo(42.8f,78.2f,38.0f,72.2f,35.6f,63.3f);
        p.cubicTo(42.4f,62.0f,51.6f,61.2f,61.3f,63.4f);p.cubicTo(58.8f,72.2f,53.9f,78.2f,48.3f,78.2f);p.close();
        p.moveTo(35.1f,61.4f);p.cubicTo(34.3f,58.0f,33.9f,54.3f,33.9f,50.4f);p.lineTo(63.0f,50.4f);
        p.cubicTo(63.0f,54.4f,62.5f,58.1f,61.7f,61.5f);p.cubicTo(51.7f,59.2f,42.2f,60.0f,35.1f,61.4f);p.close();
        p.moveTo(48.2f,21.5f);p.cubicTo(53.4f,21.5f,58.4f,27.2f,61.1f,36.2f);
        p.cubicTo(51.2f,38.3f,42.1f,37.3f,35.8f,36.0f);p.cubicTo(38.3f,27.1f,43.0f,21.5f,48.2f,21.5f);p.close();
        p.moveTo(35.3f,38.0f);p.cubicTo(39.1f,38.8f,43.8f,39.5f,49.2f,39.5f);p.cubicTo(53.1f,39.5f,57.3f,39.1f,61.6f,38.2f);
        p.cubicTo(62.4f,41.4f,62.9f,44.8f,63.0f,48.4f);p.lineTo(34.0f,48.4f);p.cubicTo(34.0f,44.8f,34.5f,41.3f,35.3f,38.0f);p.close();
        p.moveTo(31.9f,50.4f);p.cubicTo(31.9f,54.5f,32.4f,58.3f,33.1f,61.8f);
        p.cubicTo(28.5f,62.8f,25.2f,64.1f,23.6f,64.7f);p.cubicTo(21.1f,60.5f,19.6f,55.6f,19.5f,50.4f);p.lineTo(31.9f,50.4f);p.close();
        p.moveTo(65.0f,50.4f);p.lineTo(76.5f,50.4f);
        p.cubicTo(76.4f,55.7f,74.8f,60.7f,72.2f,65.0f);p.cubicTo(69.4f,63.7f,66.5f,62.8f,63.7f,62.0f);
        p.cubicTo(64.5f,58.4f,65.0f,54.5f,65.0f,50.4f);p.close();
        p.moveTo(76.4f,48.4f);p.lineTo(65.0f,48.4f);p.cubicTo(64.9f,44.7f,64.4f,41.1f,63.6f,37.8f);
        p.cubicTo(66.6f,37.1f,69.5f,36.1f,72.3f,34.9f);p.cubicTo(74.7f,38.9f,76.2f,43.5f,76.4f,48.4f);p.close();
        p.moveTo(71.1f,33.1f);p.cubicTo(68.5f,34.2f,65.8f,35.1f,63.1f,35.8f);
        p.cubicTo(61.3f,29.7f,58.5f,25.0f,55.1f,22.3f);p.cubicTo(61.4f,23.9f,67.1f,27.7f,71.1f,33.1f);p.close();
        p.moveTo(41.5f,22.1f);p.cubicTo(38.2f,24.8f,35.5f,29.5f,33.8f,35.6f);
        p.cubicTo(29.6f,34.6f,26.5f,33.5f,25.1f,32.9f);p.cubicTo(29.2f,27.4f,35.0f,23.6f,41.5f,22.1f);p.close();
        p.moveTo(24.0f,34.6f);p.cubicTo(25.2f,35.1f,28.6f,36.4f,33.4f,37.6f);
        p.cubicTo(32.6f,41.0f,32.1f,44.7f,32.0f,48.4f);p.lineTo(19.6f,48.4f);p.cubicTo(19.8f,43.5f,21.3f,38.7f,24.0f,34.6f);p.close();
        p.moveTo(24.8f,66.4f);p.cubicTo(26.4f,65.8f,29.5f,64.7f,33.6f,63.8f);
        p.cubicTo(35.3f,70.0f,38.1f,74.9f,41.6f,77.7f);p.cubicTo(34.7f,76.0f,28.8f,71.9f,24.8f,66.4f);p.close();
        p.moveTo(55.3f,77.4f);p.cubicTo(58.7f,74.6f,61.4f,69.8f,63.1f,63.9f);
        p.cubicTo(65.7f,64.6f,68.3f,65.5f,71.0f,66.6f);p.cubicTo(67.2f,71.8f,61.7f,75.7f,55.3f,77.4f);p.close();
        return p;
    }

}
