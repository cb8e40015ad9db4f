/*
 * Builds a vertical list of office contact cards from hard-coded strings and opens a map app at an
 * office's geocoded address on request. onActivityCreated sets the RecyclerView layout manager,
 * then getdata parses each string into a key/value map and hands the list to SimpleInfoApapter.
 * The adapter's OnStarMapListener callback geocodes the address with LoadLocation and fires an
 * ACTION_VIEW geo intent.
 */
package com.renrovia.amtbtn.fragment_tab;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrovia.amtbtn.R;
import com.renrovia.amtbtn.module.adapter.SimpleInfoApapter;
import com.renrovia.amtbtn.until.gps.LoadLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

public class Tab_infomation extends Fragment {

    private View rootView;
    private RecyclerView info;
    /**
     * Each entry is one office; its fields are separated by three apostrophes and each field is
     * key:value, with keys cname, address, tel, fax, group1 to group3, service and time.
     */
    String value[] = {"cname:範例學會'''address:範例市甲區一路1號\n'''tel:電話：00-000-0001\n'''fax:傳真：00-000-0002\n'''" +
            "group1:文書組\toffice@org.example\n'''group2:法寶組\toffice3@org.example\n'''group3:出納組\toffice7@org.example\n'''" +
            "service:\n'''time:\n","cname:範例分處甲'''address:範例市乙區二路2號\n'''tel:電話：00-0000003\n'''fax:\n'''" +
            "group1:\n'''group2:\n'''group3:\n'''service:提供服務：法寶免費結緣、共修、講經等，歡迎各界人士參加\n'''" +
            "time:服務時間：週一~六 9：00~21：00，週日9：00~18：00",

            "cname:範例分處乙'''address:範例市丙區三路3號\n'''tel:電話：00-0000004\n'''fax:\n'''group1:\n'''group2:\n'''" +
            "group3:\n'''service:提供服務：法寶免費結緣、共修、講經等，歡迎各界人士參加\n'''time:\n",

            "cname:範例分處丙'''address:範例市丁區四路4號\n'''tel:電話：00-0000005\n'''fax:\n'''group1:\n'''group2:\n'''" +
            "group3:\n'''service:服務項目：經書法寶免費結緣、共修、講經等，歡迎各界人士參加\n'''time:服務時間：每週一、二、四、五 8：00~18：00，每週三、六 8：00~21：00",

            "cname:範例分處丁'''address:範例市戊區五路5號\n'''tel:電話：00-0000006\n'''fax:\n'''group1:\n '''group2:\n'''" +
            "group3:\n'''service:提供服務：法寶免費結緣、共修、講經等，歡迎各界人士參加\n'''time:服務時間：每日上午9：00~17：00"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_infomation, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initview();
        getdata();
    }

    private void initview(){
        info=(RecyclerView)getActivity().findViewById(R.id.list_tab_info);
        info.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
    }

    private void getdata(){
        HashMap<String,String> map;
        ArrayList<HashMap<String, String>> list=new ArrayList<>();
        for (int i=0;i<value.length;i++){
            map=new HashMap<>();
            // Splitting on ''' and then on ':' turns a field such as "fax:\n" into key fax with a
            // newline value; only the first two pieces are kept, so text after a second ASCII
            // colon would be lost, which is why the times use full-width colons.
            String item[]=value[i].split("'''");
            for (int j=0;j<item.length;j++){
                String v[]=item[j].split(":");
                map.put(v[0],v[1]);
            }
            list.add(map);
        }
        DisplayMetrics dis=new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dis);
        // Each card is given a third of the screen height, for example 1920 pixels gives 633.
        SimpleInfoApapter adapter=new SimpleInfoApapter(getActivity(),list,(int)(dis.heightPixels*0.33));
        adapter.setOnStarMapListener(new SimpleInfoApapter.OnStarMapListener() {
            @Override
            public void openMap(String cname,String address) {
                LoadLocation l=new LoadLocation();
                LatLng local=l.address(getActivity(),address);
                // Builds geo:lat,lng?q=lat,lng(name) so the map app drops a pin labelled with the
                // office name.
                String uriBegin="geo:"+local.latitude+","+local.longitude+"?q="+local.latitude+","+local.longitude+"("+cname+")";
                Uri u=Uri.parse(uriBegin);
                Log.d("地址",u.toString());
                Intent i=new Intent(Intent.ACTION_VIEW,u);
                startActivity(i);
            }
        });
        info.setAdapter(adapter);

    }
}
