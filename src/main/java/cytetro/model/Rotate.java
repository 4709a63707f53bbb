/*
 * Keeps an orientation as a quaternion and mirrors it into a 4x4 rotation matrix held as 16
 * floats. Callers set an axis, then CreateRM or CreateInvRM turn the quaternion about it, while
 * CreateRMfromLatLon and resetLatLon overwrite it outright. Each of these ends in
 * CopyCalculatedRM, which renormalizes the quaternion and rebuilds the matrix that translate
 * applies to 4-component vectors. setNowquat and setRMatrix keep the caller's array itself and
 * rebuild nothing.
 */
package cytetro.model;


public class Rotate {

    private float[] axis = {0,0,0}; //軸ベクトル
    private float[] nowquat = {1,0,0,0};//クォータニオン
    /**
     * Starts as the identity, matching the initial quaternion {1,0,0,0}.
     */
    private float [] RMatrix = {1.0f,0.0f,0.0f,0.0f,0.0f,1.0f,0.0f,0.0f,0.0f,0.0f,1.0f,0.0f,0.0f,0.0f,0.0f,1.0f};

    /**
     * Returns a copy.
     */
    public float[] getNowquat() {
        return nowquat.clone();
    }

    public void setNowquat(float[] quat){
        // RMatrix stays stale until a later rotate or reset call rebuilds it.
        this.nowquat = quat;
    }

    public float[] getRMatrix() {
        return RMatrix.clone();
    }

    public void setRMatrix(float[] RM){
        this.RMatrix = RM;
    }

    public float[] translate(float[] beforetranslate){
        float[] aftertranslate = new float[4];

        for(int i=0; i<4; i++ ){
            // Each output component is row i of RMatrix dotted with the input, so the input needs
            // at least 4 elements; with the identity matrix the input comes back unchanged.
            aftertranslate[i] = RMatrix[(4*i)+0]*beforetranslate[0]
                    +RMatrix[(4*i)+1]*beforetranslate[1]
                    +RMatrix[(4*i)+2]*beforetranslate[2]
                    +RMatrix[(4*i)+3]*beforetranslate[3];
        }

        return aftertranslate;
    }

    //緯度経度からnowquatを設定し、RMatrixを再生成
    public void CreateRMfromLatLon(float latitude, float longitude){
        double lat = latitude;
        double lon = longitude;
        // Angles are in radians; the result equals the product of a turn by lat about x and then a
        // turn by lon about z.
        nowquat[0] = (float)(Math.cos(lat/2.0) *  Math.cos(lon/2.0));
        nowquat[1] = (float)(Math.sin(lat/2.0) *  Math.cos(lon/2.0));
        nowquat[2] = (float)(-Math.sin(lat/2.0) * Math.sin(lon/2.0));
        nowquat[3] = (float)(Math.cos(lat/2.0) *  Math.sin(lon/2.0));
        CopyCalculatedRM();
    }

    public void resetLatLon(){
        nowquat[0] = 1;
        nowquat[1] = 0;
        nowquat[2] = 0;
        nowquat[3] = 0;

        CopyCalculatedRM();

    }


    public void CreateRM(){		//軸ベクトルから回転量と軸を求めnowquatを更新しRMatrixを作る
        //クォータニオンを作成
        double len = 0;
        float rad = 0;
        float sin,cos;

        for(int i=0; i<3; i++){
            len +=  (axis[i]*axis[i]);
        }
        len = (float) Math.sqrt(len);
        // A zero axis leaves quaternion and matrix unchanged.
        if (Math.abs(len) < 1e-9) return ;

        // The normalized axis is written back, so after one call getAxisLength returns 1 and later
        // calls turn by the base step; axis (3,4,0) gives rad 0.05 first, then (0.6,0.8,0) and rad
        // 0.01.
        axis[0] = (float)(axis[0] / len);
        axis[1] = (float)(axis[1] / len);
        axis[2] = (float)(axis[2] / len);

        // rad is the quaternion's half-angle, so the matrix turns by 0.02 times the axis length.
        rad = (float) (0.01 * len);
        sin = (float)Math.sin(rad);
        cos = (float)Math.cos(rad);
        float x;
        float y;
        float z;
        x = sin * axis[0];
        y = sin * axis[1];
        z = sin * axis[2];
        // Hamilton product increment times nowquat, so each new turn is applied on the left.
        float qw = cos * nowquat[0] - x*nowquat[1] - y*nowquat[2] - z*nowquat[3];
        float qx = cos * nowquat[1] + x*nowquat[0] + y*nowquat[3] - z*nowquat[2];
        float qy = cos * nowquat[2] - x*nowquat[3] + y*nowquat[0] + z*nowquat[1];
        float qz = cos * nowquat[3] + x*nowquat[2] - y*nowquat[1] + z*nowquat[0];

        nowquat[0] = qw;
        nowquat[1] = qx;
        nowquat[2] = qy;
        nowquat[3] = qz;
        CopyCalculatedRM();

    }


    public void CreateInvRM(){		//軸ベクトルから逆向きの回転量と軸を求めnowquatを更新しRMatrixを作る
        //クォータニオンを作成
        double len = 0;
        float rad = 0;
        float sin,cos;

        for(int i=0; i<3; i++){
            len +=  (axis[i]*axis[i]);
        }
        len = (float) Math.sqrt(len);
        if (Math.abs(len) < 1e-9) return ;

        axis[0] = (float)(axis[0] / len);
        axis[1] = (float)(axis[1] / len);
        axis[2] = (float)(axis[2] / len);

        // The negated angle makes this undo CreateRM for the same axis once that axis is unit
        // length.
        rad = - (float) (0.01 * len);
        sin = (float)Math.sin(rad);
        cos = (float)Math.cos(rad);
        float x;
        float y;
        float z;
        x = sin * axis[0];
        y = sin * axis[1];
        z = sin * axis[2];
        float qw = cos * nowquat[0] - x*nowquat[1] - y*nowquat[2] - z*nowquat[3];
        float qx = cos * nowquat[1] + x*nowquat[0] + y*nowquat[3] - z*nowquat[2];
        float qy = cos * nowquat[2] - x*nowquat[3] + y*nowquat[0] + z*nowquat[1];
        float qz = cos * nowquat[3] + x*nowquat[2] - y*nowquat[1] + z*nowquat[0];

        nowquat[0] = qw;
        nowquat[1] = qx;
        nowquat[2] = qy;
        nowquat[3] = qz;
        CopyCalculatedRM();

    }

    public void setAxis(float x,float y, float z){
        this.axis[0] = x;
        this.axis[1] = y;
        this.axis[2] = z;
    }

    public float[] getAxis(){
        return axis.clone();
    }

    public float getAxisLength(){
        return (float)Math.sqrt(axis[0]*axis[0]+axis[1]*axis[1]+axis[2]*axis[2]);
    }

    private void CopyCalculatedRM(){
        //クォータニオンをもとにRMatrixを作る。
        //このときクォータニオンの正規化を行う。
        float w = nowquat[0];
        float x = nowquat[1];
        float y = nowquat[2];
        float z = nowquat[3];
        float len = (float)Math.sqrt(w*w + x*x + y*y + z*z);
        // A zero quaternion leaves both fields unchanged.
        if (Math.abs(len) < 1e-9) return ;


        w = w/len;
        x = x/len;
        y = y/len;
        z = z/len;

        //正規化したクォータニオンをnowquatに戻す。
        nowquat[0] = w;
        nowquat[1] = x;
        nowquat[2] = y;
        nowquat[3] = z;

        // Entries are the standard rotation matrix laid out column by column, so translate, which
        // reads rows, applies its transpose.
        float[] RMtmp =
                {(1 - 2*y*y - 2*z*z), (2*x*y + 2*w*z), (2*x*z - 2*w*y), 0,
                        (2*x*y - 2*w*z), (1 - 2*x*x - 2*z*z), (2*y*z + 2*w*x), 0,
                        (2*x*z + 2*w*y), (2*y*z - 2*w*x), (1 - 2*x*x - 2*y*y), 0,
                        0, 0, 0, 1};
        // Writes into the existing array, so an array passed to setRMatrix is overwritten in
        // place.
        for(int i = 0; i<16; i++){
            this.RMatrix[i] = RMtmp[i];
        }

    }

}
