/*
 * Lists family members with an avatar, a name and a contact line, and shows action buttons chosen
 * by each member's stat and is_admin values. Each button reports its action code and the member
 * back through onActionClick. The adapter reads the list it was handed directly and has no method
 * to replace it, so every row reflects that list as it stands when bound.
 */
package com.welvonix.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.databinding.ItemFamilyMemberBinding
import com.welvonix.app.entity.family.FamilyMemberEntity

/**
 * 家庭成员列表适配器
 */
class FamilyMemberAdapter(
    private val memberList: List<FamilyMemberEntity>,
    private val onActionClick: ((Int, FamilyMemberEntity) -> Unit)? = null // 1: 通过, 2: 拒绝, -1: 移除
) : RecyclerView.Adapter<FamilyMemberAdapter.FamilyMemberViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FamilyMemberViewHolder {
        val binding = ItemFamilyMemberBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return FamilyMemberViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FamilyMemberViewHolder, position: Int) {
        holder.bind(memberList[position])
    }

    override fun getItemCount(): Int = memberList.size

    inner class FamilyMemberViewHolder(
        private val binding: ItemFamilyMemberBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(member: FamilyMemberEntity) {
            // 头像
            val avatar = member.avatar ?: ""
            // Null and empty avatars use the bundled default picture; any other value goes to
            // Glide and is cropped to a circle.
            if (avatar.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(member.avatar)
                    .circleCrop()
                    .into(binding.userImage)
            } else {
                // A recycled row drops the previous member's picture and any load still pending.
                Glide.with(itemView.context).clear(binding.userImage)
                binding.userImage.setImageResource(R.mipmap.avatar)
            }

            // 用户名
            binding.userName.text = member.username ?: ""

            // 邮箱或手机号
            binding.userEmail.text = (member.email ?: "").ifEmpty { member.mobile ?: "" }

            // 根据 stat 控制按钮显示
            // stat=1: 待通过 -> 显示"通过"和"拒绝"
            // stat=2: 已通过 -> 根据 is_admin 显示
            val statValue = member.stat ?: 0
            // A null stat becomes 0, which matches neither 1 nor 2, so the row hides all three
            // buttons; a null is_admin likewise counts as false and hides remove.
            binding.btnApply.visibility = if (statValue == 1) View.VISIBLE else View.GONE
            binding.btnReject.visibility = if (statValue == 1) View.VISIBLE else View.GONE
            // stat=2 且 is_admin=true -> 显示"移除"
            // stat=2 且 is_admin=false -> 不显示任何按钮
            val isAdmin = member.is_admin ?: false
            binding.btnRemove.visibility = if (statValue == 2 && isAdmin) View.VISIBLE else View.GONE

            // 按钮点击事件
            binding.btnApply.setOnClickListener {
                // Listeners are set on every bind, even for hidden buttons, and capture this
                // bind's member so a recycled row reports the member it now shows.
                onActionClick?.invoke(1, member)
            }

            binding.btnReject.setOnClickListener {
                onActionClick?.invoke(2, member)
            }

            binding.btnRemove.setOnClickListener {
                onActionClick?.invoke(-1, member)
            }
        }
    }
}
