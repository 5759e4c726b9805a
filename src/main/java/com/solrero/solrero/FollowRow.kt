package com.solrero.solrero

import android.widget.TextView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import com.solrero.solrero.Models.User
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

// Kullanıcı isim ve fotoğrafını ekran yazdıran sınıf
class FollowRow(var user_id: String) : Item<ViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.follow_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Kullanıcı profil fotoğraf ve ismini tutan nesneler..
        val user_photo = viewHolder.itemView.findViewById<CircleImageView>(R.id.imageView_follow_row_user_profile)
        val user_name = viewHolder.itemView.findViewById<TextView>(R.id.textView_follow_row_user_name)
        // Geri dönüştürülmüş görünüme başka kullanıcı için geç gelen veri yazılmaz.
        viewHolder.itemView.tag = user_id


        // Kullanıcı dugumune bakarak kullanıcının adını ve (varsa) fotografını
                // yüklüyoruz.
                FirebaseDatabase.getInstance().getReference("user").child(user_id)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {}

                        override fun onDataChange(p0: DataSnapshot) {
                            // Veritabanından bu verileri Models sınıfı üzerinden çağırıyoruz.
                            if (viewHolder.itemView.tag != user_id) return
                            val user_info = p0.getValue(User::class.java) ?: return
                            // Önce kullanıcının (varsa) profil fotoğrafını
                            // yükleyeceğiz...
                            if (user_info.profile_image != "") {
                                // Önce kullanıcının (varsa) profil fotoğrafını
                                // yükleyeceğiz...
                                Picasso.get().load(user_info.profile_image).into(user_photo)
                            }
                            else {
                                // Eğer kullanıcının fotoğrafı (profil_image) boş ise
                                // yerine genel fotoğrafımızı koyalım.
                                Picasso.get().load(R.drawable.icon_fake_user).into(user_photo)
                            }
                            // Sonra kullanıcının adını yükleyeceğiz...
                            user_name.text = user_info.name

                        }
                    })
    }
}
