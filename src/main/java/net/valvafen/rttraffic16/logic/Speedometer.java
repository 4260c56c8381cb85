package net.valvafen.rttraffic16.logic;

public class Speedometer {
	
	//Speedometer
	public static double nanoseconds = 1000,
			microseconds = 1000,
			milliseconds = 1000,
			seconds = 60,
			minutes = 60;
	
	
	/**
	 * 
	 * Compute speed from a distance and a time in nanoseconds
	 * @param distance travelled distance
	 * @param time elapsed time in nanoseconds
	 * @return distance per hour, 0 if the time is 0
	 */
	public static double computeSpeed(double distance, double time) {
		
		// Divisors turn nanoseconds into hours: 3.6e12 ns / 1000 / 1000 / 1000 / 60 / 60 = 1 h, so
		// a distance of 100 gives 100.
		double ResultSpeed = 0;
		
		//pass time to hours
		time = time / nanoseconds / microseconds / milliseconds / seconds / minutes;
		
		
		//compute speed
		if (time != 0) {
			ResultSpeed = distance/time;
		}
		
		return ResultSpeed;
	}   
}
