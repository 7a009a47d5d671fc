<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// getAllgroup.php: userid -> data [{group_id,user_Id,member_Id,group_name,group_image,member_details}]:
// the groups the user made or is a member of ("data" is always present).
require __DIR__ . '/common.php';

$userId = id_param('userid');
if (!find_user($userId)) {
    fail('Unknown user', ['data' => []]);
}
$groups = query('SELECT id, user_id, name, image FROM user_groups
    WHERE user_id = ? OR id IN (SELECT group_id FROM group_members WHERE member_id = ?) ORDER BY id',
    [$userId, $userId])->fetchAll();
$data = [];
foreach ($groups as $group) {
    $members = group_members((int) $group['id']);
    $data[] = [
        'group_id' => (string) $group['id'],
        'user_Id' => (string) $group['user_id'],
        'member_Id' => implode(',', array_column($members, 'id')),
        'group_name' => $group['name'],
        'group_image' => upload_url($group['image']),
        'member_details' => $members,
    ];
}
ok($data ? 'Groups found' : 'No group found', ['data' => $data]);
