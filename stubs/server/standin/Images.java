package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.BackendServer.Reply;
import standin.State.City;
import standin.State.User;

/** The drawn PNGs: a city's traffic graph for the widget, and the users' world map. */
final class Images {
    private static final Pattern WIDGET = Pattern.compile("/([A-Za-z0-9_-]+)_s\\.png");

    private Images() {}

    /** Bars of the city's hourly jam lengths, the current hour in red, with the city's name and current figure. */
    static Reply widget(State s, String path) {
        Matcher m = WIDGET.matcher(path);
        City c = m.matches() ? s.cities.get(m.group(1).toLowerCase(Locale.ROOT)) : null;
        if (c == null) return Reply.text(404, "unknown city");
        int w = 240, h = 120, n = c.traffic.length, hour = LocalTime.now().getHour() * n / 24;
        int max = Math.max(1, Arrays.stream(c.traffic).max().orElse(1)), bar = (w - 20) / n;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < n; i++) {
            int bh = (h - 30) * c.traffic[i] / max;
            g.setColor(i == hour ? Color.RED : c.traffic[i] * 3 > max * 2 ? Color.ORANGE : new Color(0x2E7D32));
            g.fillRect(10 + i * bar, h - 8 - bh, bar - 2, bh);
        }
        label(g, Color.BLACK, c.name + ": " + c.traffic[hour] + " km", 10, 14);
        return png(img, g);
    }

    /** A plain world map (lon/lat grid) with a dot at each user's home spot and the user count. */
    static Reply usersMap(State s) {
        BufferedImage img = new BufferedImage(360, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1E3A5F));
        g.fillRect(0, 0, 360, 180);
        g.setColor(new Color(0x35557A));
        for (int i = 0; i <= 360; i += 30) g.drawLine(i, 0, i, 180);
        for (int j = 0; j <= 180; j += 30) g.drawLine(0, j, 360, j);
        g.setColor(Color.YELLOW);
        for (User u : s.users) {
            if (!Double.isNaN(u.homeLat)) g.fillOval((int) Math.round(u.homeLon + 180) - 2, (int) Math.round(90 - u.homeLat) - 2, 5, 5);
        }
        label(g, Color.WHITE, s.users.size() + " users", 6, 172);
        return png(img, g);
    }

    /** Text is an extra: a JVM without fonts still gets the picture. */
    private static void label(Graphics2D g, Color color, String text, int x, int y) {
        try {
            g.setColor(color);
            g.drawString(text, x, y);
        } catch (Throwable t) {
            // no font here
        }
    }

    private static Reply png(BufferedImage img, Graphics2D g) {
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
