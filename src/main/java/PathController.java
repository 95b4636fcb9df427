/*
 * Moves a chain of vehicles along a track stored as interleaved x,y points, with positions in
 * fixed point where 1024 units are one track point. Vehicles wait in queue, enter at point 1
 * through updateLeader, are pushed forward by updatePull and backwards by clearDistant and
 * closeGaps, and runs of three or more of one kind are cleared by tryMergeChain and scored by
 * awardScore. Shots that hit the chain become sprites in spriteList, and attachToTrack turns each
 * one into a vehicle once its blend reaches 1024. The static game, session and scaled rates are
 * shared by all instances, so setup must run before reset, updateSpeed or any timing method that
 * reads session.
 */
import javax.microedition.lcdui.Graphics;

public final class PathController {
	/**
	 * Static, so the constructor of the most recent controller decides the owner used by every
	 * instance.
	 */
	public static GameData game;  //game data manager
	public static GameBoard session;
	
	// general and item specific parameters used by the algorithm
	public int[] params = new int[29];
	/**
	 * Key for game.getTrackPoints and for the per-path index each shot caches in passesGap.
	 */
	public int pathId;
	
	/**
	 * Shots travelling into the chain; entries are cast to Sprite, which is used everywhere as a
	 * Vehicle.
	 */
	public ItemList spriteList = new ItemList();
	/**
	 * On-track chain; first holds the vehicle nearest the start and last the one furthest along,
	 * which updatePull relies on when it pushes each follower ahead of its predecessor.
	 */
	public ItemList vehicles = new ItemList();
	/**
	 * Waiting vehicles; launchFront appends at last, updateLeader moves first onto the track and
	 * returnToQueue puts vehicles back at the front.
	 */
	public ItemList queue = new ItemList();
	
	// time each random event last fired
	public int[] respawnTimers = new int[4];
	
	/**
	 * While nonzero updatePull does not push the chain; tick counts all three timers down by step.
	 */
	public int holdTimer;
	/**
	 * While nonzero updatePull quarters the target speed.
	 */
	public int slowTimer;
	/**
	 * While nonzero clearDistant drives the leading vehicle backwards by reverseRate each call.
	 */
	public int reverseTimer;
		
	//预生成车辆数
	public int spawnCount;
	
	/**
	 * Grows by params[11] each updatePull and is added to the target speed, capped at params[16].
	 */
	public int accel;
	//车辆速度
	public int speed;
	/**
	 * Position of the front of the first connected block, as found in updatePull; compared with
	 * limitPos for slowdown and warnings.
	 */
	public int leadPos;
	
	/**
	 * Set by clearDistant when anything moved backwards, which stops updatePull from pushing
	 * forward in that frame.
	 */
	public boolean pushedBack;
	/**
	 * True when updateRemovals saw any vehicle with a removal state; reachedEnd waits for it to
	 * clear.
	 */
	public boolean anyBusy;
	/**
	 * Start of the danger zone, trackLength minus params[0]; speed blending, warnings and
	 * intensity all measure from here.
	 */
	public int limitPos;
	public int nextWarningAt;
	/**
	 * Position of the last vehicle finished; paintTicks starts its markers from it.
	 */
	public int lastPos;
	/**
	 * Set when a cleared vehicle had a category other than 4, which silences the score sound in
	 * awardScore.
	 */
	public boolean specialCleared;
	
	/**
	 * While true, queued vehicles are released, no new ones are launched by updateLeader and
	 * returned vehicles go to the pool instead of the queue.
	 */
	public boolean active;
	
	public int lastWarningTime;
	
	/**
	 * Danger level 0 to 4 derived by setProgress.
	 */
	public int intensity;
	
	//当前游戏里程
	public int progress;
	
	/**
	 * Indexed by special category; set by applySpecial, reset at the start of each merge and read
	 * by awardScore for labels.
	 */
	public boolean[] alertFlags = new boolean[4];
	
	/**
	 * Rates derived from session.scale by setup; they stay at zero until setup has run.
	 */
	public static int reverseRate;
	public static int pullRate;
	public static int brakeRate;
	public static int minPull;
	public static int accelRate;
	public static int coastRate;
	public static int crashWindow;
	public static int limitDistance;
	
	/**
	 * Scratch arrays reused across calls; each call overwrites them, so their contents are only
	 * valid right after the call that filled them.
	 */
	public int[] pointBuf = new int[2];
	public int[] offsetBuf = new int[3];
	public int[] normalBuf = new int[3];
	public int[] resultBuf = new int[3];
	public int[] hitBuf = new int[1];
	
	/**
	 * Interleaved x,y pairs, so point i lives at indices 2i and 2i+1.
	 */
	public int[] trackPoints = null;
	public int pointCount = 0;
	/**
	 * Position of the last track point, (pointCount - 1) << 10.
	 */
	public int endPos = 0;

	/**
	 * pointCount << 10, one step past the last point.
	 */
	public int trackLength = 0;

	public PathController(GameData owner) {
		game = owner;
		this.init();
	}

	public final void init() {
		this.releaseAll();
	}

	// called once when the game session starts to precompute scaled rates
	public static final void setup(GameBoard gameSession) {
		PathController.session = gameSession;
		int scale = session.scale;
		reverseRate = Math.max(1, 819 * 1024 / scale);
		pullRate = Math.max(1, 1228 * 1024 / scale);
		brakeRate = Math.max(1, 81 * 1024 / scale);
		minPull = Math.max(1, 409 * 1024 / scale);
		accelRate = Math.max(1, 23552 / scale);
		coastRate = Math.max(1, 3072 / scale);
		crashWindow = 67108864 / scale;
		limitDistance = 52428800 / scale;
	}

	// return every vehicle and sprite back to the pools before resetting the controller
	public final void releaseAll() {
		ItemList node = this.vehicles.first;

		Vehicle vehicle;
		while (node != null) {
			vehicle = node.value;
			node = node.next;
			this.removeVehicle(vehicle);
		}

		node = this.queue.first;

		while (node != null) {
			vehicle = node.value;
			node = node.next;
			this.removeVehicle(vehicle);
		}

		node = this.spriteList.first;

		while (node != null) {
			Sprite sprite = (Sprite) node.value;
			node = node.next;
			this.handleSprite(sprite);
		}

		ItemList.clear(this.spriteList);
		ItemList.clear(this.vehicles);
		ItemList.clear(this.queue);
	}

	// copy the requested track point, clamped to the track
	public final void readPoint(int index, final int[] out) {
		int[] points = this.trackPoints;
		int count = this.pointCount;
		if (index < 0) {
			index = 0;
		}
		if (index >= count) {
			index = count - 1;
		}
		out[0] = points[index << 1];
		out[1] = points[(index << 1) + 1];
	}

	// attach the controller to a particular track and its parameters
	public final void attachTo(final int count, int[] values, final int id) {
		this.setTrackPoints(game.getTrackPoints(id), count);
		this.params = values;
		this.pathId = id;
		this.limitPos = trackLength - this.params[0];
		if (this.limitPos >= trackLength) {
			this.limitPos = trackLength - 1024;
		}
	}

	/**
	 * Same as attachTo but leaves pathId unchanged.
	 */
	public final void attachNoLane(int count, int[] values, int id) {
		this.setTrackPoints(game.getTrackPoints(id), count);
		this.params = values;
		this.limitPos = trackLength - this.params[0];
		if (this.limitPos >= trackLength) {
			this.limitPos = trackLength - 1024;
		}
	}

	// reset the controller data so a level can start with a clean slate
	public final void reset() {
		this.lastPos = 0;
		this.lastWarningTime = session.elapsedMs() - 1000000;
		this.nextWarningAt = 0;

		int index;
		for (index = 0; index < 4; ++index) {
			this.respawnTimers[index] = session.elapsedTicks - 1000;
		}

		this.intensity = 0;
		this.releaseAll();
		int count;
		// A zero preload means ten vehicles are queued and, because params[4] stays zero,
		// updateLeader keeps launching new ones whenever the queue runs dry.
		if ((count = this.params[4]) == 0) {
			count = 10;
		}

		for (index = 0; index < count; ++index) {
			this.launchFront();
		}

		this.holdTimer = 0;
		this.slowTimer = 0;
		this.reverseTimer = 0;
		// spawnCount takes params[4] itself, not the ten used for a zero preload.
		this.spawnCount = this.params[4];
		this.active = false;
		this.leadPos = 0;
		this.pushedBack = false;
		this.accel = this.params[12];
		this.speed = 0;
		this.progress = 0;
		// Runs last because it reads leadPos and params, both reset above.
		this.updateSpeed();
	}
	
	// compute the starting speed from the distance still to cover
	public final void updateSpeed() {
		int limit = session.endless ? limitDistance : this.params[2];
		int length;
		// Shifting both factors by 5 before multiplying keeps the product within int range for
		// long tracks.
		int remaining = ((length = this.trackLength) >> 5) * (limit >> 5) / 100;
		if (this.leadPos > 0 && (remaining -= (this.leadPos << 10) / length) <= 0) {
			this.speed = this.params[1];
		} else {
			int base = this.params[1] + 20480;
			// solve the quadratic for the speed that covers the remaining distance
			int root = (base >> 5) * base >> 5;
			root -= -20 * remaining << 2;
			root = FixedMath.sqrt(root);
			root <<= 5;
			base = (-base + root) >> 1;
			// A scale dependent offset (18432 at scale 1024) is added, then the result is scaled
			// by 102/1024 and 819/1024 before adding params[1].
			base += 18874368 / session.scale;
			this.speed = this.params[1] + (base * 102 >> 10) * 819 / 1024;
		}
	}

	// release the flying sprites and set the vehicles' delay from the speed
	public final void syncPositions() {
		ItemList node = this.spriteList.first;

		while (node != null) {
			Sprite sprite = (Sprite) node.value;
			node = node.next;
			this.handleSprite(sprite);
		}

		node = this.vehicles.first;

		while (node != null) {
			Vehicle vehicle = node.value;
			node = node.next;
			vehicle.delay = this.speed << 2 >> 10;
		}
	}

	// return a finished sprite to the pool
	public final void handleSprite(Sprite sprite) {
		if (sprite == null) {
			return;
		}

		game.removeSprite(sprite);
	}

	//将游戏中死亡的车辆从活动的车辆列表中移除并放回游戏车辆池中
	public final void removeVehicle(Vehicle vehicle) {
		if (vehicle == null) {
			return;
		}

		Sprite sprite;
		if ((sprite = vehicle.sprite) != null) {
			Sprite.detach(sprite);
			if (ItemList.find(this.spriteList, null, null, sprite) != null) {
				this.attachToTrack(sprite);
			}
		}

		this.handleSprite(sprite);
		Vehicle.setActive(vehicle, false);
		game.releaseVehicle(vehicle);
	}

	// find both ends of the run of vehicles of the given kind around a vehicle
	public final int collectChain(Vehicle vehicle, final int kind, Vehicle[] ends) {
		if (vehicle.kind != kind) {
			return 0;
		}

		int count = 1;
		Vehicle front = vehicle;
		Vehicle following;
		while ((following = Vehicle.next(front, true)) != null && following.kind == kind) {
			front = following;
			count++;
		}

		Vehicle back = vehicle;
		Vehicle previous;
		while ((previous = Vehicle.previous(back, true)) != null && previous.kind == kind) {
			back = previous;
			count++;
		}

		ends[0] = front;
		ends[1] = back;
		return count;
	}

	// explosion: rings of sparks, then finish every idle vehicle within range
	public final void emitBurst(Vehicle center) {
		int x = center.x;
		int y = center.y;
		session.hud.spawnImage(x, y, 5);
		int step;
		int radius = step = (game.imageWidths[4] << 10) / 3;
		int ring = 0;
		while (radius < 30720) {
			ring++;
			int angleStep = step * 360 / radius;
			for (int angle = 0; angle < 360; angle += angleStep) {
				final int jitterX = GameData.randomInt(21) - 10 << 10;
				final int jitterY = GameData.randomInt(21) - 10 << 10;
				session.hud.spawnImage(x + (radius * FixedMath.cos(angle) >> 10) + jitterX,
						y + (radius * FixedMath.sin(angle) >> 10) + jitterY, (ring << 1) + 5);
			}
			radius += step;
			// ring rises twice per loop, so successive rings use image indices 7, 11, 15 and so
			// on.
			ring++;
		}

		session.hud.spawnImage(center.x, center.y, 0);
		ItemList node = this.vehicles.first;

		while (node != null) {
			Vehicle vehicle = node.value;
			node = node.next;
			// Every idle vehicle overlapping the centre within 15360 is finished and remembered in
			// bombedBalls, so tryMergeChain can give it the final chain points.
			if (vehicle.state == 0 && Vehicle.overlaps(vehicle, center, 15360)) {
				Vehicle.setRun(vehicle, session.chainLevel, session.chainPoints);
				session.bombedBalls[session.bombedCount++] = vehicle;
				this.finishVehicle(vehicle);
				session.hud.spawnImage(vehicle.x, vehicle.y, 0);
			}
		}
	}

	// apply the effect of a special vehicle's category
	public final void applySpecial(Vehicle vehicle) {
		// Category 0 explodes, 3 starts a 150 step reverse only while vehicles are on track, 1
		// sets an 800 step slow unless the timer is already at 1000 or more, and 2 only raises its
		// flag. alertFlags has four entries, so only categories 0 to 3 may reach this method.
		int category = Vehicle.category(vehicle);
		alertFlags[category] = true;
		if (category == 0) {
			emitBurst(vehicle);
		} else if (category == 3) {
			if (vehicles.count > 0) {
				reverseTimer = 150;
			}
		} else if (category == 1) {
			if (slowTimer < 1000) {
				slowTimer = 800;
			}
		}
	}

	// mark every idle vehicle on the track as leaving
	public final void releaseFrozen() {
		ItemList node = this.vehicles.first;

		while (node != null) {
			Vehicle vehicle = node.value;
			node = node.next;
			if (vehicle.state == 0) {
				vehicle.state = 1;
				session.trackVehicle(vehicle, false);
			}
		}
	}

	/**
	 * Requires an attached track; for progress 25600 of 51200 it returns 50.
	 */
	public final int progressPercent() {
		return this.progress * 100 / trackLength;
	}

	// start removing a vehicle and record it for scoring
	public final void finishVehicle(Vehicle vehicle) {
		if (vehicle.state > 0) {
			return;
		}
		session.trackVehicle(vehicle, false);
		session.runStats[1]++;
		session.clearedCount++;
		session.clearedSumX += vehicle.x;
		session.clearedSumY += vehicle.y;
		lastPos = vehicle.pos;
		Vehicle.beginRemoval(vehicle);
		// Any category other than 4 counts as special here.
		if (Vehicle.category(vehicle) != 4) {
			session.onSpecialCleared(vehicle);
			specialCleared = true;
		}
	}

	// score a cleared group and show the matching texts
	public final void awardScore(Vehicle vehicle, final int ballCount, final int chainLevel, final int gapBonus, final byte bonusLevel) {
		if (ballCount == 0) {
			return;
		}
		int total = ballCount * 10 + gapBonus + chainLevel * 100;
		boolean combo = false;
		if (session.runScore > 4 && chainLevel == 0) {
			combo = true;
			int comboPoints = 100 + 10 * (session.runScore - 5);
			total += comboPoints;
			session.streakPoints += comboPoints;
		}
		session.chainPoints += total;
		session.addScore(total, true);
		
		if (chainLevel > 0) {
			session.runStats[4]++;
		}
		if (gapBonus > 0) {
			session.runStats[3]++;
		}
		session.hud.addMessage("+" + total);
		if (chainLevel > 0) {
			session.hud.addMessage(Strings.chainLabel + (chainLevel + 1));
		}
		if (gapBonus > 0) {
			if (bonusLevel > 1) {
				if (bonusLevel > 2) {
					session.hud.addMessage(Strings.tripleBonusLabel);
				} else {
					session.hud.addMessage(Strings.doubleBonusLabel);
				}
			} else {
				session.hud.addMessage(Strings.bonusLabel);
			}
		}
		if (combo) {
			session.hud.addMessage(Strings.comboLabel + session.runScore);
		}
		if (alertFlags[1]) {
			session.hud.addMessage(Strings.slowLabel);
		}
		if (alertFlags[3]) {
			session.hud.addMessage(Strings.reverseLabel);
		}
		if (alertFlags[2]) {
			session.hud.addMessage(Strings.accuracyLabel);
		}
		final int color = GameData.kindColors[vehicle.kind];
		// ballCount is session.clearedCount from tryMergeChain, matching the sums gathered by
		// finishVehicle.
		final int centerX = session.clearedSumX / ballCount;
		final int centerY = session.clearedSumY / ballCount;
		session.hud.showMessages(centerX, centerY, color, 0, 0, 50);
		// Only one sound plays: gap bonus first, then combo, then the plain clear sound, and none
		// when a special was cleared.
		if (!this.specialCleared) {
			if (gapBonus > 0) {
				GameMidlet.playEffect(37);
				return;
			}
			if (combo && session.runScore >= 5) {
				GameMidlet.playEffect(27);
				return;
			}
			GameMidlet.playEffect(32);
		}
	}

	// clear the run around a vehicle if it holds at least three of a kind
	public final boolean tryMergeChain(Vehicle vehicle) {
		this.specialCleared = false;
		Vehicle[] ends = new Vehicle[2];
		int level = vehicle.chainLevel;
		int count = this.collectChain(vehicle, vehicle.kind, ends);
		Vehicle front = ends[0];
		Vehicle back = ends[1];

		if (count >= 3) {
			// The session accumulators are reset before the loop because finishVehicle and
			// emitBurst add to them while the run is cleared.
			session.clearedCount = 0;
			session.clearedSumX = 0;
			session.clearedSumY = 0;
			session.chainLevel = level;
			session.chainPoints = vehicle.runScore;
			session.bombedCount = 0;
			int index;
			for (index = 0; index < 4; ++index) {
				this.alertFlags[index] = false;
			}

			int scoreSum = 0;
			byte bonus = 0;
			// stop is the vehicle after front, possibly null, so the loop from back covers the
			// whole run inclusive.
			Vehicle stop = Vehicle.next(front, false);

			Vehicle current;
			for (current = back; current != stop; current = Vehicle.next(current, false)) {
				// A pending bonus flag on a cleared vehicle is consumed here and counts towards
				// the streak.
				if (current.flags[1]) {
					current.flags[1] = false;
					session.runScore++;
				}

				this.finishVehicle(current);
				scoreSum += current.score;
				if (current.counters[3] > bonus) {
					bonus = current.counters[3];
				}
				Vehicle.setBonus(current, 0, (byte) 0);
			}

			this.awardScore(vehicle, session.clearedCount, level, scoreSum, bonus);
			// Keeps the best chain seen, comparing level first and then points on equal level.
			if (session.chainLevel > session.runStats[5] || session.chainLevel == session.runStats[5] && session.chainPoints >= session.runStats[6]) {
				session.runStats[5] = session.chainLevel;
				session.runStats[6] = session.chainPoints;
			}

			// Run data is written only after awardScore has added the group total to chainPoints.
			for (current = back; current != stop; current = Vehicle.next(current, false)) {
				Vehicle.setRun(current, level, session.chainPoints);
			}

			for (index = 0; index < session.bombedCount; ++index) {
				Vehicle.setRun(session.bombedBalls[index], level, session.chainPoints);
			}

			session.bombedCount = 0;
			session.chainLevel = 0;
			session.chainPoints = 0;
			return true;
		} else {
			return false;
		}
	}

	//freeze-release active state transitions
	public final void setFrozen(final boolean frozen) {
		if (this.active == frozen) {
			return;
		} else {
			if (this.progressPercent() > 50) {
				this.reverseTimer = this.params[14];
				this.slowTimer = this.params[15];
			}

			this.active = frozen;
			if (frozen) {
				ItemList node = this.queue.first;

				while (node != null) {
					Vehicle vehicle = node.value;
					node = node.next;
					game.releaseVehicle(vehicle);
				}
			}

		}
	}

	public final void relaxTimers() {
		if (this.progressPercent() > 50) {
			this.reverseTimer = this.params[14];
		}
	}

	// count single vehicles among the first groups of the queue and the track
	public final int countSingles(final int limit) {
		int groups = 0;
		int lastKind = -1;
		int singles = 0;
		int run = 0;

		ItemList node = this.queue.last;
		while (node != null && groups <= limit) {
			Vehicle vehicle = node.value;
			node = node.prev;
			if (vehicle.kind != lastKind) {
				if (run == 1) {
					++singles;
				}

				run = 1;
				groups++;
				lastKind = vehicle.kind;
			} else {
				++run;
			}
		}

		node = this.vehicles.first;
		while (node != null && groups <= limit) {
			Vehicle vehicle = node.value;
			node = node.next;
			if (vehicle.kind != lastKind) {
				if (run == 1) {
					++singles;
				}

				run = 1;
				groups++;
				lastKind = vehicle.kind;
			} else {
				++run;
			}
		}

		return singles;
	}

	// add a new vehicle of a chosen kind to the queue
	public final void launchFront() {
		Vehicle vehicle = null;
		// Returns quietly when the pool has no vehicle.
		if ((vehicle = game.obtainVehicle()) == null) {
			return;
		}
		final int colours = this.params[7];
		// select the colour rules for the new vehicle based on existing queue
		int lastKind;
		if (this.queue.count > 0) {
			lastKind = this.queue.last.value.kind;
		} else if (this.vehicles.count > 0) {
			lastKind = this.vehicles.first.value.kind;
		} else {
			// With nothing to compare against, lastKind starts at colours, which the next check
			// turns into a random colour.
			lastKind = colours;
		}

		if (lastKind >= colours) {
			lastKind = GameData.randomInt(colours);
		}

		final int consec = this.params[6];
		int newKind;
		// The first rule repeats the colour when GameData.randomInt(100) is at most params[5]; the
		// second repeats it when the nearest group is a single and params[6] allows it.
		if (GameData.randomInt(100) <= this.params[5]) {
			newKind = lastKind;
		} else if (consec < 10 && this.countSingles(1) == 1 && (consec == 0 || this.countSingles(10) > consec)) {
			newKind = lastKind;
		} else {
			// Draws until the colour differs, so params[7] needs at least two colours here.
			while ((newKind = GameData.randomInt(colours)) == lastKind) {
				;
			}
		}

		vehicle.kind = newKind;
		Vehicle.enqueue(vehicle, this.queue);
	}

	// move the next queued vehicle onto the track when there is room
	public final void updateLeader() {
		if (this.queue.count == 0) {
			if (this.params[4] != 0) {
				return;
			}

			if (this.active) {
				return;
			}

			launchFront();
		}

		ItemList node = this.queue.first;
		if (node == null) {
			return;
		}

		Vehicle vehicle = node.value;
		// The candidate is placed at point 1 and only enters if it is not past the current first
		// vehicle and not behind it by the Vehicle.isBehind test.
		this.placeAt(vehicle, 1024);
		if (this.vehicles.count > 0) {
			Vehicle first = this.vehicles.first.value;
			if (vehicle.pos > first.pos || Vehicle.isBehind(vehicle, first, 0)) {
				return;
			}
		}

		session.trackVehicle(vehicle, true);
		Vehicle.unlink(vehicle);
		Vehicle.prependTo(vehicle, this.vehicles);
		// Entering vehicles get a base speed of 1706 plus the chain speed and fresh timers, bonus
		// and run data.
		Vehicle.setSpeed(vehicle, 1706 + this.speed);
		vehicle.effectTimer = 0;
		vehicle.delay = 0;
		Vehicle.setBonus(vehicle, 0, (byte) 0);
		Vehicle.setRun(vehicle, 0, 0);
	}

	// advance the animation of every vehicle and sprite
	public final void stepAll(final int step) {
		ItemList node = this.vehicles.first;

		while (node != null) {
			Vehicle vehicle = node.value;
			node = node.next;
			Vehicle.roll(vehicle, step);
		}
		
		node = this.spriteList.first;
		while (node != null) {
			Sprite sprite = (Sprite) node.value;
			node = node.next;
			Vehicle.roll(sprite, step);
		}
	}

	// draw trail marks along the track from a start index, returning the next delay
	public final int paintDashes(final int startIndex, int startDelay) {
		int index = startIndex;
		int end = trackLength >> 10;
		int delay = startDelay;
		int trailWidth = game.imageWidths[5];
		int spacing = (trailWidth >> 1) + (trailWidth >> 2);
		int delayStep = Math.max(1, 1 * session.scale >> 10);

		while (index < end) {
			this.readPoint(index, this.pointBuf);
			session.hud.spawnSpriteAt(this.pointBuf[0], this.pointBuf[1], 0, delay);
			index += spacing;
			delay += delayStep;
		}

		return delay;
	}

	// show "+100" markers along the rest of the track, returning the next delay
	public final int paintTicks(final int startDelay) {
		int pos = lastPos;
		int length = trackLength;
		int delay = startDelay;
		int step = length / 40;
		int rest;
		if ((rest = (length - pos) % step) != 0) {
			pos += rest;
		}

		final String rewardPointStr = "+100";
		int delayStep = Math.max(1, 4 * session.scale >> 10);
		while (pos <= length) {
			this.readPoint(pos >> 10, this.pointBuf);
			session.hud.spawnImage(this.pointBuf[0], this.pointBuf[1], delay);
			session.hud.addMessage(rewardPointStr);
			session.hud.showMessages(this.pointBuf[0], this.pointBuf[1], 16776960, delay + 10, 100, 50);
			pos += step;
			delay += delayStep;
		}

		return delay;
	}

	// adjust the speed and push the chain forward
	public final void updatePull() {
		if (this.vehicles.count == 0) {
			return;
		}

		final int limit = this.limitPos;
		int target = this.params[1];
		if (this.params[11] != 0) {
			this.accel += this.params[11];
			if ((target += this.accel) > this.params[16]) {
				target = this.params[16];
			}
		}

		if (this.slowTimer != 0) {
			target >>= 2;
		}

		// Within params[10] of limitPos the target blends linearly towards target * 1024 /
		// params[8]. Example: params[10] 10240 and 5120 into the blend gives blend 512, half the
		// target plus 512 * target / params[8]; past limitPos the full division applies.
		if (this.leadPos >= this.limitPos - this.params[10]) {
			if (this.leadPos < this.limitPos) {
				int blend = (this.leadPos - (this.limitPos - this.params[10]) << 10) / this.params[10];
				target = ((0x400 - blend) * target >> 10) + blend * target / this.params[8];
			} else {
				target = (target << 10) / this.params[8];
			}
		}

		int percent;
		// In endless mode after 300 ticks, while under 30 percent, the target is raised by (30 -
		// percent) * 3 / 30; at 10 percent it triples.
		if (session.endless && session.elapsedTicks > 300 && (percent = this.progressPercent()) < 30) {
			target += (30 - percent) * target * 3 / 30;
			if (this.speed < target) {
				this.speed += accelRate;
			}
		}

		// Braking and coasting both run, so a speed just above target may drop below it and be
		// lifted back, with coasting capped at target.
		if (this.speed > target) {
			this.speed -= brakeRate;
		}

		if (this.speed < target) {
			this.speed += coastRate;
			if (this.speed > target) {
				this.speed = target;
			}
		}

		int step = this.speed;
		final Vehicle first = this.vehicles.first.value;
		int firstPos = first.pos;
		// Holding or being pushed back freezes the first vehicle, but the gap pass below still
		// runs.
		if (this.pushedBack == false && this.holdTimer == 0) {
			this.placeAt(first, firstPos + step);
		}

		Vehicle lead = null;
		ItemList node = this.vehicles.first;
		while (node != null) {
			Vehicle current = node.value;
			if ((node = node.next) == null) {
				break;
			}

			Vehicle following = node.value;
			int followingPos = following.pos;
			int currentPos;
			// keep a fixed gap between neighbouring vehicles
			if ((currentPos = current.pos) > followingPos - 10240) {
				this.placeAt(following, currentPos + 10240);
				if (current.flags[0] == false) {
					current.flags[0] = true;
					session.playEffectThrottled(8);
				}
			}

			// The lead is the first vehicle still not touching its successor, or the last vehicle
			// when the whole chain is joined.
			if (lead == null) {
				if (current.flags[0] == false) {
					lead = current;
				} else if (Vehicle.next(following, false) == null) {
					lead = following;
				}
			}
		}

		if (lead == null) {
			lead = this.vehicles.last.value;
		}

		this.leadPos = lead.pos;

		if (this.leadPos >= limit) {
			int now = session.elapsedMs();
			// warning interval shrinks as the lead gets closer to the end
			int interval = 100 + 4000 * (trackLength - this.leadPos) / (trackLength - this.limitPos);
			int time;
			if ((time = session.elapsedTicks) >= this.nextWarningAt && now - this.lastWarningTime >= interval) {
				GameMidlet.playEffect(11);
				this.lastWarningTime = now;
				// The next warning is held back until the dash trail painted now has finished plus
				// 100 ticks.
				this.nextWarningAt = time + this.paintDashes(this.leadPos >> 10, 0) + 100;
			}
		}
	}

	// push the chain backwards while a reverse effect is running
	public final void clearDistant() {
		this.pushedBack = false;
		ItemList node;
		if ((node = this.vehicles.last) == null) {
			return;
		}

		Vehicle leader = node.value;
		if (this.reverseTimer != 0) {
			leader.effectRate = reverseRate;
			leader.effectTimer = 1;
		}

		boolean moving = false;
		int shift = 0;

		while (true) {
			Vehicle current = node.value;
			node = node.prev;
			int timer;
			if ((timer = current.effectTimer) > 0) {
				shift = current.effectRate;
				this.placeAt(current, current.pos - shift);
				current.effectTimer = timer - 1;
				moving = true;
			}

			if (node == null) {
				if (moving) {
					this.pushedBack = true;
					// A push back always holds forward movement for at least 20 steps.
					if (this.holdTimer < 20) {
						this.holdTimer = 20;
					}
				}
				return;
			}

			if (!moving) {
				continue;
			}

			Vehicle behind;
			if ((behind = node.value).flags[0]) {
				this.placeAt(behind, behind.pos - shift);
				continue;
			}

			int limit = current.pos - 10240;
			if (behind.pos > limit) {
				if (behind.flags[0] == false) {
					behind.flags[0] = true;
					session.playEffectThrottled(8);
				}

				shift = behind.pos - limit;
				behind.pos = limit;
				continue;
			}
			moving = false;
		}
	}

	// drop the pending bonus flags from a vehicle backwards along the chain
	public final void clearPendingBonuses(Vehicle start) {
		boolean linked = true;
		Vehicle current = start;
		while (current != null) {
			if (current.flags[1]) {
				current.flags[1] = false;
				session.commitRunStats();
				Vehicle.setBonus(current, 0, (byte) 0);
			}

			if ((current = Vehicle.previous(current, false)) == null) {
				return;
			}

			if (!current.flags[0]) {
				linked = false;
			}

			if (!linked && current.delay != 0) {
				break;
			}
		}
	}

	// pull separated parts of the chain back together
	public final void closeGaps(final int step) {
		Vehicle moved = null;
		ItemList node = this.vehicles.first;
		while (node != null) {
			Vehicle head;
			int delay;
			if ((delay = (head = node.value).delay) > 0) {
				while (node != null) {
					moved = node.value;
					node = node.next;
					moved.delay = 0;
					this.placeAt(moved, moved.pos - (delay << 7));
					Sprite sprite;
					if ((sprite = moved.sprite) != null) {
						Vehicle neighbor;
						if ((neighbor = Sprite.neighborOf(sprite)) != null) {
							this.slideAlong(neighbor, sprite, false, 0);
						}
						Sprite.realign(sprite);
					}
					// The first untouching vehicle still moves but ends the block.
					if (!moved.flags[0]) {
						break;
					}
				}

				Vehicle tail = moved;
				head.delay = delay + step;
				Vehicle behind;
				if ((behind = Vehicle.previous(head, false)) != null) {
					boolean closed = false;
					int limit = head.pos - 10240;
					// The gap counts as closed when the vehicle behind lies within ten points; it
					// is snapped to exactly ten points back and marked touching.
					if (behind.pos > limit) {
						this.placeAt(behind, limit);
						closed = true;
					}

					if (closed) {
						session.playEffectThrottled(8);
						behind.flags[0] = true;
						head.delay = 0;
						if (!this.tryMergeChain(head)) {
							Vehicle.setRun(head, 0, 0);
						}

						// The block's last vehicle then recoils for 30 steps at chainLevel *
						// pullRate, never below minPull; at scale 1024 chain level 2 gives 2456
						// and level 0 gives 409.
						if (tail.effectTimer <= 0) {
							tail.effectTimer = 30;
							int minimum = minPull;
							int rate;
							if ((rate = head.chainLevel * pullRate) <= minimum) {
								rate = minimum;
							}
							tail.effectRate = rate;
						}
						this.clearPendingBonuses(tail);
					}
					// node already points past the moved block, so the walk resumes after it.
					continue;
				}

				head.delay = 0;
				continue;
			}

			node = node.next;
		}
	}

	// advance the removal state of vehicles and drop finished ones
	public final void updateRemovals(final int step) {
		Vehicle first = null;
		this.anyBusy = false;
		ItemList node = this.vehicles.first;
		while (node != null) {
			Vehicle vehicle = node.value;
			node = node.next;
			if (first == null) {
				first = vehicle;
			}

			int state;
			if ((state = vehicle.state) > 0) {
				this.anyBusy = true;
			}

			if (state >= 15) {
				Vehicle following = Vehicle.next(vehicle, false);
				Vehicle previous = Vehicle.previous(vehicle, false);
				// When the vehicles on both sides of the removed one are of the same kind and the
				// one ahead is idle, it gets delay 10 and the next chain level, which makes
				// closeGaps pull it back into a possible chain reaction.
				if (following != null && following.state == 0 && previous != null && following.kind == previous.kind) {
					following.delay = 10;
					Vehicle.setRun(following, vehicle.chainLevel + 1, vehicle.runScore);
				}

				// Losing the first vehicle stops the chain and holds it for at least 40 steps.
				if (vehicle == first) {
					this.speed = 0;
					if (this.holdTimer < 40) {
						this.holdTimer = 40;
					}
				}

				this.removeVehicle(vehicle);
				continue;
			}

			if (state > 0) {
				Vehicle.setState(vehicle, state + step);
			}
		}
	}

	// take vehicles that fell back behind the start off the track
	public final void returnToQueue() {
		ItemList node = this.vehicles.first;
		while (node != null) {
			Vehicle vehicle = node.value;
			node = node.next;
			if (vehicle.pos >= 1024) {
				break;
			}

			this.handleSprite(vehicle.sprite);
			Vehicle.unlink(vehicle);
			if (vehicle.state == 0) {
				session.trackVehicle(vehicle, false);
			}

			// Idle vehicles go back to the front of the queue so updateLeader takes them first;
			// removing or frozen ones go to the pool.
			if (vehicle.state == 0 && !this.active) {
				Vehicle.prependTo(vehicle, this.queue);
				continue;
			}

			game.releaseVehicle(vehicle);
		}
	}

	// move a sprite into the chain and insert it as a vehicle once it has arrived
	public final void attachToTrack(Sprite sprite) {
		if (sprite == null) {
			return;
		}

		Sprite.advance(sprite);
		Vehicle target = sprite.target;
		this.placeAt(sprite, target.pos);
		this.slideAlong(target, sprite, sprite.forward, 0);
		Sprite.moveTo(sprite, sprite.x, sprite.y);
		Sprite.settle(sprite);
		Vehicle neighbor;
		if ((neighbor = Sprite.neighborOf(sprite)) != null) {
			// gap is negative while blend is below 1024, so the neighbour may overlap the sprite
			// during the blend.
			int gap = FixedMath.floorToKilo(-(5120 * (1024 - sprite.blend) >> 10) >> 1);
			int neighborPos = neighbor.pos;
			// reach grows with blend squared, 2560 at blend 512 and 10240 at 1024; the neighbour
			// is never left behind its position before the slide.
			int reach = (sprite.blend * sprite.blend >> 10) * 10240 >> 10;
			this.slideAlong(sprite, neighbor, true, gap);
			if (neighbor.pos - sprite.pos > reach) {
				int pos;
				if ((pos = sprite.pos + reach) > neighborPos) {
					this.placeAt(neighbor, pos);
				} else {
					this.placeAt(neighbor, neighborPos);
				}
			}
		}

		// At full blend a new vehicle replaces the sprite; the sprite is handed back even when the
		// pool is empty.
		if (sprite.blend >= 1024) {
			boolean forward = sprite.forward;
			Vehicle inserted;
			if ((inserted = game.obtainVehicle()) != null) {
				inserted.kind = sprite.kind;
				Vehicle.setSpecial(inserted, sprite.counters[0], false);
				this.placeAt(inserted, sprite.pos);
				Vehicle.insertNear(inserted, this.vehicles, target, forward);
				session.trackVehicle(inserted, true);
				int distance = Sprite.travelDistance(sprite);
				byte multiplier = (byte) sprite.multiplier;
				this.spawnCount++;
				Vehicle previous = Vehicle.previous(inserted, false);
				Vehicle following = Vehicle.next(inserted, false);
				Vehicle.setSpeed(inserted, 1706);
				if (distance > 0) {
					int excess;
					// Travel beyond crashWindow lowers the bonus in proportion to gapBonusRange.
					// Example: base 250, range 100000 and excess 20000 give 200, doubled to 400
					// with multiplier 2; the result is rounded down to tens with a floor of 10.
					if ((excess = distance - crashWindow) < 0) {
						excess = 0;
					}

					int base = session.endless ? 250 : 500;
					int points = base * (session.gapBonusRange - excess) / session.gapBonusRange;
					int rounded;
					if ((rounded = points / 10 * 10) < 10) {
						rounded = 10;
					}

					if (rounded > 0) {
						if (multiplier > 1) {
							rounded *= multiplier;
						}
						Vehicle.setBonus(inserted, rounded, multiplier);
					}
				}

				// runScore is raised before the merge attempt so the clear counts the new vehicle,
				// and lowered again when no merge happens.
				session.runScore++;
				if (!this.tryMergeChain(inserted)) {
					session.runScore--;
					// A same-kind idle spriteless neighbour that is not yet joined keeps the bonus
					// pending and gets a delay so closeGaps draws the pair together; otherwise the
					// streak is committed and the bonus dropped.
					if (previous != null && !previous.flags[0] && previous.kind == inserted.kind && previous.sprite == null && previous.state == 0) {
						inserted.flags[1] = true;
						inserted.delay = 1;
					} else if (following != null && !inserted.flags[0] && following.kind == inserted.kind && following.sprite == null && following.state == 0) {
						inserted.flags[1] = true;
						if (following.delay <= 0) {
							following.delay = 1;
						}
					} else {
						session.commitRunStats();
						Vehicle.setBonus(inserted, 0, (byte) 0);
					}
				}
			}

			this.handleSprite(sprite);
		}
	}

	// check whether a shot hits the chain and attach it if so
	public final boolean tryCapture(Sprite shot) {
		Vehicle hit = null;
		boolean forward = false;
		// A shot overlapping an already flying sprite advances that sprite once; only the first
		// such sprite is handled.
		ItemList node = this.spriteList.first;
		while (node != null) {
			Sprite other = (Sprite) node.value;
			node = node.next;
			if (Vehicle.overlaps(shot, other, 0)) {
				Sprite.settle(other);
				this.attachToTrack(other);
				break;
			}
		}

		node = this.vehicles.first;
		while (node != null) {
			Vehicle vehicle = node.value;
			node = node.next;
			if (!Vehicle.overlaps(vehicle, shot, 0) || vehicle.sprite != null || vehicle.state != 0) {
				continue;
			}

			// The sign of the z component of offset cross normal tells on which side of the track
			// at the hit vehicle the shot lies; negative means forward.
			FixedMath.setVector(this.offsetBuf, shot.x - vehicle.x, shot.y - vehicle.y, 0);
			this.computeNormal(this.normalBuf, vehicle.pos);
			FixedMath.cross(this.resultBuf, this.offsetBuf, this.normalBuf);
			// the side of the hit decides on which side the shot is inserted
			if (forward = this.resultBuf[2] < 0) {
				Vehicle following;
				// A vehicle whose neighbour on the chosen side already carries a sprite is skipped
				// and the search continues.
				if ((following = Vehicle.next(vehicle, true)) != null && following.sprite != null) {
					continue;
				}
				hit = vehicle;
			} else {
				Vehicle previous;
				if ((previous = Vehicle.previous(vehicle, true)) != null && previous.sprite != null) {
					continue;
				}
				hit = vehicle;
			}
			break;
		}

		if (hit != null) {
			Vehicle following = Vehicle.next(hit, false);
			Sprite.attach(shot, hit, forward);
			shot.flightSpeed = this.params[3];
			if (!forward) {
				Sprite.setHeading(shot, hit.heading);
			} else if (following != null) {
				Sprite.setHeading(shot, following.heading);
			}
			GameMidlet.playEffect(9);
			Vehicle.unlink(shot);
			Vehicle.enqueue(shot, this.spriteList);
			return true;
		}
		return false;
	}

	// check whether a shot crosses the track through a gap in the chain
	public final boolean passesGap(Sprite shot) {
		int x = shot.x;
		int y = shot.y;
		int[] points = this.trackPoints;
		int count = this.pointCount;
		int index;
		if ((index = Sprite.pathIndex(shot, this.pathId)) > 0 && index < count) {
			int dx = points[index << 1] - x;
			int dy = points[(index << 1) + 1] - y;
			if (Math.abs(dx) < 5120 && Math.abs(dy) < 5120) {
				int scaledX = dx >> 5;
				int scaledY = dy >> 5;
				if (scaledX * scaledX + scaledY * scaledY < 25600) {
					return false;
				}
			}
			Sprite.setPathIndex(shot, this.pathId, 0);
		}

		// Only every tenth point from point 1 is tested; the first one near the shot is cached and
		// the gap is measured between the first vehicle past that point and the one before it.
		for (int point = 1; point < count; point += 10) {
			int dx = points[point << 1] - x;
			int dy = points[(point << 1) + 1] - y;
			if (Math.abs(dx) < 5120 && Math.abs(dy) < 5120) {
				int scaledX = dx >> 5;
				int scaledY = dy >> 5;
				if (scaledX * scaledX + scaledY * scaledY < 25600) {
					int gap = 0;
					int heading = 0;
					Sprite.setPathIndex(shot, this.pathId, point);
					ItemList node = this.vehicles.first;
					while (node != null) {
						Vehicle vehicle = node.value;
						node = node.next;
						if (vehicle.pos <= point << 10) {
							continue;
						}

						Vehicle previous;
						if ((previous = Vehicle.previous(vehicle, false)) != null) {
							gap = vehicle.pos - previous.pos;
							heading = vehicle.heading;
						}
						break;
					}

					if (gap > 0) {
						return Sprite.passGap(shot, this.pathId, gap, heading);
					}
					return false;
				}
			}
		}
		return false;
	}

	// true once the whole idle chain has reached the end of the track
	public final boolean reachedEnd() {
		if (!this.anyBusy && this.vehicles.count != 0 && this.spriteList.count <= 0 && this.reverseTimer <= 0) {
			Vehicle vehicle;
			if ((vehicle = this.vehicles.last.value).pos < this.endPos) {
				return false;
			}

			for (; vehicle != null; vehicle = Vehicle.previous(vehicle, true)) {
				if (vehicle.delay > 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public final boolean isEmpty() {
		if (this.vehicles.count == 0 && this.queue.count == 0) {
			return true;
		}
		return false;
	}

	public final boolean isCleared() {
		if (this.vehicles.count == 0) {
			return true;
		}
		return false;
	}

	/**
	 * True when speed is less than one brake step above params[1], including any speed below it.
	 */
	public final boolean atBaseSpeed() {
		if (this.speed - this.params[1] < brakeRate) {
			return true;
		}
		return false;
	}

	public final boolean beforeEnd() {
		if (this.progress < this.endPos) {
			return true;
		}
		return false;
	}

	/**
	 * next is read first because attachToTrack may hand the sprite back.
	 */
	public final void updateSprites() {
		ItemList node = this.spriteList.first;
		while (node != null) {
			Sprite sprite = (Sprite) node.value;
			node = node.next;
			this.attachToTrack(sprite);
		}
	}

	// fire random vehicle events whose interval has passed
	public final void triggerRandom(final int step) {
		int index = 0;
		int interval = 0;
		if (this.vehicles.count == 0) {
			return;
		}

		final int now = session.elapsedTicks;
		for (index = 0; index < 4; ++index) {
			if ((interval = this.params[index + 22]) > 0 && GameData.randomInt(interval) < step && now - this.respawnTimers[index] > interval) {
				this.giveRandomSpecial((byte) index);
				this.respawnTimers[index] = now;
			}
		}
	}

	// give a random vehicle a special kind
	public final void giveRandomSpecial(final byte special) {
		int skip = GameData.randomInt(this.vehicles.count);
		ItemList node = this.vehicles.first;

		while (skip > 0) {
			--skip;
			node = node.next;
		}

		Vehicle vehicle;
		if ((vehicle = node.value).counters[0] == 4 && vehicle.counters[1] == 4) {
			Vehicle.setSpecial(vehicle, special, true);
		}
	}

	// per-frame update of timers and the chain
	public final void tick(final int step) {
		// Until progress passes limitDistance all three timers are forced to zero each tick.
		boolean nearStart = this.progress < limitDistance;
		if (this.holdTimer > 0) {
			this.holdTimer -= step;
			if (nearStart || this.holdTimer < 0) {
				this.holdTimer = 0;
			}

			// The end of a hold also stops the chain, so it restarts from zero speed.
			if (this.holdTimer <= 0) {
				this.speed = 0;
			}
		}
		if (this.slowTimer > 0) {
			this.slowTimer -= step;
			if (nearStart || this.slowTimer < 0) {
				this.slowTimer = 0;
			}
		}
		if (this.reverseTimer > 0) {
			this.reverseTimer -= step;
			if (nearStart || this.reverseTimer < 0) {
				this.reverseTimer = 0;
			}
		}

		// Vehicles below point 1 are taken off first so the later steps only see vehicles on the
		// track.
		this.returnToQueue();
		this.stepAll(step);
		this.closeGaps(step);
		this.updateRemovals(step);
		this.triggerRandom(step);
		ItemList last;
		if ((last = this.vehicles.last) != null) {
			this.setProgress(last.value.pos);
			return;
		}
		this.setProgress(0);
	}

	// run the vehicles off the end of the track
	public final void drainToEnd(final int step) {
		final int end = this.endPos;
		ItemList node = this.vehicles.first;
		while (node != null) {
			final Vehicle vehicle = node.value;
			node = node.next;
			if (vehicle.pos >= end) {
				int delay;
				if ((delay = vehicle.delay) < 0) {
					vehicle.delay = delay + step;
					continue;
				}
				game.releaseVehicle(vehicle);
				continue;
			}

			this.placeAt(vehicle, vehicle.pos + (vehicle.delay >> 2 << 10));
			vehicle.delay += step;
			if (vehicle.pos >= end) {
				vehicle.delay = 0;
			}
		}
		node = this.vehicles.last;
		if (node != null) {
			this.setProgress(node.value.pos);
		}
	}
	
	// store the lead position and derive the danger intensity from it
	public final void setProgress(final int value) {
		this.progress = value;
		int start = this.limitPos;
		if (start < 0) {
			start = 0;
		}

		int ratio = 0;
		if (value >= start) {
			ratio = (value - start << 10) / (trackLength - start);
		}

		this.intensity = 5 * ratio >> 10;
		this.intensity = Math.min(this.intensity, 4);
	}

	// find the nearest vehicle hit by the given ray
	public final Vehicle findNearest(final int[] origin, final int[] direction, final int[] nearest) {
		Vehicle found = null;
		ItemList node = this.vehicles.first;

		Vehicle vehicle;
		while (node != null) {
			vehicle = node.value;
			node = node.next;
			if (Vehicle.intersects(vehicle, origin, direction, this.hitBuf) && this.hitBuf[0] < nearest[0] && this.hitBuf[0] > 0) {
				found = vehicle;
				nearest[0] = this.hitBuf[0];
			}
		}
		return found;
	}

	/**
	 * Sprites are drawn after vehicles so they appear on top.
	 */
	public final void paint(final Graphics graphics) {
		session.hud.drawLayerAt(graphics, 0);
		ItemList node = this.vehicles.first;
		while (node != null) {
			final Vehicle vehicle = node.value;
			node = node.next;
			Vehicle.drawVehicle(graphics, vehicle, session.viewport);
		}
		node = this.spriteList.first;
		while (node != null) {
			final Sprite sprite = (Sprite) node.value;
			node = node.next;
			Sprite.drawSprite(graphics, sprite, session.viewport);
		}
	}

	/**
	 * Example: 50 points give trackLength 51200 and endPos 50176.
	 */
	public final void setTrackPoints(final int[] points, final int count) {
		trackPoints = points;
		pointCount = count;
		trackLength = pointCount << 10;
		endPos = pointCount - 1 << 10;
	}
	
	// place a vehicle at a fixed-point position on the track
	public final void placeAt(final Vehicle vehicle, final int pos) {
		if (this.pointCount == 0) {
			return;
		}
		vehicle.pos = pos;
		int index;
		if ((index = pos >> 10) < 0) {
			index = 0;
		} else if (index >= this.pointCount) {
			index = this.pointCount - 1;
		}
		int offset = index << 1;
		vehicle.x = this.trackPoints[offset];
		vehicle.y = this.trackPoints[offset + 1];
	}

	// place a vehicle at a track point index
	public final void placeAtSegment(final Vehicle vehicle, final int segment) {
		if (this.pointCount == 0) {
			return;
		}
		int offset = ((segment < 0) ? 0 : ((segment >= this.pointCount) ? (this.pointCount - 1) : segment)) << 1;
		vehicle.x = this.trackPoints[offset];
		vehicle.y = this.trackPoints[offset + 1];
		vehicle.pos = segment << 10;
	}

	// move a vehicle along the track until it no longer overlaps the other one
	public final void slideAlong(final Vehicle anchor, final Vehicle moving, final boolean forward, final int gap) {
		int direction = forward ? 1 : -1;
		int segment = anchor.pos >> 10;
		if (forward && moving.pos > segment << 10) {
			segment = moving.pos >> 10;
		} else if (!forward && moving.pos < segment << 10) {
			segment = moving.pos >> 10;
		}

		while (segment >= 0 && segment < this.pointCount) {
			final int offset = segment << 1;
			moving.x = this.trackPoints[offset];
			moving.y = this.trackPoints[offset + 1];
			if (!Vehicle.overlaps(anchor, moving, gap)) {
				break;
			}
			segment += direction;
		}
		this.placeAtSegment(moving, segment);
	}

	// normal of the track at a fixed-point position
	public final void computeNormal(final int[] out, final int pos) {
		int index = Math.min(Math.max(pos >> 10, 0), this.pointCount - 1);
		int nextIndex;
		if ((nextIndex = index + 1) >= this.pointCount) {
			nextIndex = index - 1;
		}
		final int offset = index << 1;
		final int nextOffset = nextIndex << 1;
		out[0] = this.trackPoints[nextOffset + 1] - this.trackPoints[offset + 1];
		out[1] = this.trackPoints[offset] - this.trackPoints[nextOffset];
		out[2] = 0;
		FixedMath.normalize(out, out);
	}
}
