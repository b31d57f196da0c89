package au.com.rendador.viperbyte;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import java.util.LinkedList;

/**
 * A spider that walks over the board toward a target, in screen pixels. It can be grabbed and
 * dragged by a touch (losing legs on the way) and squished by a tap.
 */
class spider_obj
{
	PointF body_position;	// centre
	float angle;			// heading in radians, 0 along +x
	float speed;			// pixels per frame
	float leg_length;		// pixels of each of a leg's two segments
	float leg_phase;		// radians of the leg cycle, PI per step
	float spider_size;		// pixels; body radius a quarter, touch and collision radius half
	int frames_per_step;
	float target_x;
	float target_y;

	int legs_lost;			// of 8; leg i is drawn only while i >= legs_lost
	boolean being_dragged;
	long being_dragged_time;
	float drag_x;
	float drag_y;

	boolean spider_squished;
	long squished_time;

	// bonus bookkeeping for CheckHeart
	boolean processed;
	int process_count;
	float process_x;
	float process_y;
	int process_type;

	static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Starts walking toward the middle of the board until mode 4 gives it another target.
	 */
	spider_obj(float x, float y, float angle, float speed, float leg_length, float leg_phase, float spider_size, int frames_per_step)
	{
		body_position = new PointF(x, y);
		this.angle = angle;
		this.speed = speed;
		this.leg_length = leg_length;
		this.leg_phase = leg_phase;
		this.spider_size = spider_size;
		this.frames_per_step = frames_per_step;
		target_x = MultiplayerActivity.activity.X_SIZE / 2f;
		target_y = MultiplayerActivity.activity.Y_SIZE / 2f;
	}

	turn_angle turn_toward(float x, float y)
	{
		turn_angle t = new turn_angle();
		double d = Math.atan2(y - body_position.y, x - body_position.x) - angle;
		while (d > Math.PI) d -= 2 * Math.PI;
		while (d < -Math.PI) d += 2 * Math.PI;
		t.angle = (float) Math.abs(d);
		t.direction = Math.signum((float) d);
		return t;
	}

	/**
	 * One frame: turns at most 0.2 rad toward the target and walks, unless squished, dragged or
	 * already within half its size of the target.
	 */
	void take_step()
	{
		if (spider_squished || being_dragged) return;

		float dx = target_x - body_position.x;
		float dy = target_y - body_position.y;
		if (dx * dx + dy * dy < spider_size * spider_size / 4) return;

		turn_angle t = turn_toward(target_x, target_y);
		angle += t.direction * Math.min(t.angle, 0.2f);
		body_position.offset((float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed);
		leg_phase += (float) Math.PI / frames_per_step;
	}

	/**
	 * mode 1 touch down (grabs it when on it), 2 drag (a grabbed spider follows and may lose a
	 * leg, the more likely the further it is pulled), 3 release (a tap on a grabbed spider
	 * squishes it), 4 wander toward (x, y). Returns whether the touch took this spider.
	 */
	boolean spider_AI(float x, float y, int mode)
	{
		if (spider_squished) return false;

		if (mode == 1)
		{
			if (Math.hypot(x - body_position.x, y - body_position.y) >= spider_size / 2) return false;
			being_dragged = true;
			being_dragged_time = System.currentTimeMillis();
			drag_x = x;
			drag_y = y;
			return true;
		}
		if (mode == 2)
		{
			if (!being_dragged) return false;
			double moved = Math.hypot(x - body_position.x, y - body_position.y);
			if (legs_lost < 8 && Math.random() * spider_size * 8 < moved) legs_lost++;
			body_position.set(x, y);
			return true;
		}
		if (mode == 3)
		{
			if (!being_dragged) return false;
			being_dragged = false;
			if (Math.hypot(x - drag_x, y - drag_y) >= spider_size / 2) return false;
			spider_squished = true;
			squished_time = System.currentTimeMillis();
			return true;
		}
		if (mode == 4)
		{
			target_x = x;
			target_y = y;
		}
		return false;
	}

	/**
	 * Two circles (head ahead, abdomen behind) and the legs left, four a side; a squished one is a
	 * flattened body in a splat with its legs stretched flat.
	 */
	void draw(Canvas canvas)
	{
		float x = body_position.x;
		float y = body_position.y;
		float r = spider_size / 4;
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);

		paint.setStyle(Paint.Style.FILL);
		if (spider_squished)
		{
			paint.setColor(Color.argb(160, 120, 140, 30));
			canvas.drawCircle(x, y, r * 1.5f, paint);
		}

		paint.setColor(Color.rgb(40, 30, 20));
		paint.setStrokeWidth(spider_size / 20);
		for (int i = legs_lost; i < 8; i++)
		{
			int side = (i % 2 == 0) ? 1 : -1;
			int pair = i / 2;
			float swing = spider_squished ? 0 : (float) Math.sin(leg_phase + ((pair + i) % 2) * Math.PI) * 0.3f;
			float bend = spider_squished ? 0 : (pair < 2 ? -0.6f : 0.6f) * side;
			double a = angle + side * (Math.PI / 2 + (pair - 1.5f) * 0.45f) + swing;
			float kx = x + (float) Math.cos(a) * (r / 2 + leg_length);
			float ky = y + (float) Math.sin(a) * (r / 2 + leg_length);
			canvas.drawLine(x + (float) Math.cos(a) * r / 2, y + (float) Math.sin(a) * r / 2, kx, ky, paint);
			canvas.drawLine(kx, ky, kx + (float) Math.cos(a + bend) * leg_length, ky + (float) Math.sin(a + bend) * leg_length, paint);
		}

		if (spider_squished)
		{
			canvas.save();
			canvas.rotate((float) Math.toDegrees(angle), x, y);
			canvas.drawOval(new RectF(x - r * 1.4f, y - r * 0.4f, x + r * 1.4f, y + r * 0.4f), paint);
			canvas.restore();
			return;
		}
		canvas.drawCircle(x - c * r * 0.8f, y - s * r * 0.8f, r, paint);
		canvas.drawCircle(x + c * r * 0.7f, y + s * r * 0.7f, r * 0.6f, paint);
	}

	/**
	 * Pushes apart live spiders closer than half their sizes added; a dragged one stays under the
	 * finger and the other takes the whole push.
	 */
	static void prevent_collisions(LinkedList<spider_obj> spiders)
	{
		for (int i = 0; i < spiders.size(); i++)
		{
			spider_obj a = spiders.get(i);
			for (int j = i + 1; j < spiders.size(); j++)
			{
				spider_obj b = spiders.get(j);
				if (a.spider_squished || b.spider_squished) continue;

				float dx = b.body_position.x - a.body_position.x;
				float dy = b.body_position.y - a.body_position.y;
				float d = (float) Math.hypot(dx, dy);
				float min = (a.spider_size + b.spider_size) / 2;
				if (d >= min) continue;
				if (d == 0)
				{
					dx = 1;
					d = 1;
				}

				float push = (min - d) / d;
				float pa = a.being_dragged ? 0 : (b.being_dragged ? 1 : 0.5f);
				a.body_position.offset(-dx * push * pa, -dy * push * pa);
				b.body_position.offset(dx * push * (1 - pa), dy * push * (1 - pa));
			}
		}
	}
}
