package com.ralvoza.visitorsapp.ar;

/**
 * Helpers for 4x4 matrices stored as 16-float arrays in OpenGL's column-major order.
 */
public class ARMath
{
	/**
	 * Take in two 4x4 matrices (read from GL via glGetFloatv(MODELVIEW_MATRIX))
	 * and multiply them together.
	 * This can be used to convert ModelView to MVP or MV to N, for example.
	 * @param mA matrix A
	 * @param mB matrix B
	 */
	public static float[] Mtx4Multiply(float[] mA, float[] mB)
	{
		// Computes mRet[r*4+c] = sum of mA[r*4+k]*mB[k*4+c], a row-major A·B. On column-major data
		// this equals B·A, so (mv, p) gives P·MV. Both inputs stay unchanged.
		float[] mRet = new float[16];
		
		mRet[0] = mA[0]*mB[0] + mA[1]*mB[4] + mA[2]*mB[8]  + mA[3]*mB[12];
		mRet[1] = mA[0]*mB[1] + mA[1]*mB[5] + mA[2]*mB[9]  + mA[3]*mB[13];
		mRet[2] = mA[0]*mB[2] + mA[1]*mB[6] + mA[2]*mB[10] + mA[3]*mB[14];
		mRet[3] = mA[0]*mB[3] + mA[1]*mB[7] + mA[2]*mB[11] + mA[3]*mB[15];
		
		mRet[4] = mA[4]*mB[0] + mA[5]*mB[4] + mA[6]*mB[8]  + mA[7]*mB[12];
		mRet[5] = mA[4]*mB[1] + mA[5]*mB[5] + mA[6]*mB[9]  + mA[7]*mB[13];
		mRet[6] = mA[4]*mB[2] + mA[5]*mB[6] + mA[6]*mB[10] + mA[7]*mB[14];
		mRet[7] = mA[4]*mB[3] + mA[5]*mB[7] + mA[6]*mB[11] + mA[7]*mB[15];

		mRet[8] =  mA[8]*mB[0] + mA[9]*mB[4] + mA[10]*mB[8]  + mA[11]*mB[12];
		mRet[9] =  mA[8]*mB[1] + mA[9]*mB[5] + mA[10]*mB[9]  + mA[11]*mB[13];
		mRet[10] = mA[8]*mB[2] + mA[9]*mB[6] + mA[10]*mB[10] + mA[11]*mB[14];
		mRet[11] = mA[8]*mB[3] + mA[9]*mB[7] + mA[10]*mB[11] + mA[11]*mB[15];
		
		mRet[12] = mA[12]*mB[0] + mA[13]*mB[4] + mA[14]*mB[8]  + mA[15]*mB[12];
		mRet[13] = mA[12]*mB[1] + mA[13]*mB[5] + mA[14]*mB[9]  + mA[15]*mB[13];
		mRet[14] = mA[12]*mB[2] + mA[13]*mB[6] + mA[14]*mB[10] + mA[15]*mB[14];
		mRet[15] = mA[12]*mB[3] + mA[13]*mB[7] + mA[14]*mB[11] + mA[15]*mB[15];
		
		return mRet;
	}
	
	/**
	 * Transform the given vector by the given matrix.
	 * This can, for example, be used to project a vector to view-space (ModelView)
	 * or clip-space (ModelViewProjection).
	 * @param vIn input vector (to be transformed)
	 * @param mIn matrix (MV or MVP)
	 * @return float[]
	 */
	public static float[] Mtx4Vec4Multiply(float[] vIn, float[] mIn)
	{
		// Column-major matrix times vector: result[i] = sum of mIn[k*4+i]*vIn[k]. Example: a
		// translation (tx, ty, tz) in elements 12-14 applied to (0,0,0,1) gives (tx, ty, tz, 1).
		// No division by w happens here.
		float[] result = new float[4];

		result[0] = mIn[0]*vIn[0] + mIn[4]*vIn[1] + mIn[8]*vIn[2]  + mIn[12]*vIn[3];
		result[1] = mIn[1]*vIn[0] + mIn[5]*vIn[1] + mIn[9]*vIn[2]  + mIn[13]*vIn[3];
		result[2] = mIn[2]*vIn[0] + mIn[6]*vIn[1] + mIn[10]*vIn[2] + mIn[14]*vIn[3];
		result[3] = mIn[3]*vIn[0] + mIn[7]*vIn[1] + mIn[11]*vIn[2] + mIn[15]*vIn[3];
		
		return result;
	}
}
